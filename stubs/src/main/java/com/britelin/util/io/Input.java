// A small working replacement for the maker's io library, written from this project's calls.
package com.britelin.util.io;

import java.io.EOFException;
import java.io.IOException;

/** Reads one record written by an Output. */
public class Input {
    private final byte[] buf;
    private int pos;
    private final int end;

    public Input(byte[] buf) {
        this.buf = buf;
        this.end = buf.length;
    }

    /** The next byte as 0..255, or -1 at the end. */
    public int read() throws IOException {
        return pos < end ? buf[pos++] & 0xff : -1;
    }

    private int next() throws IOException {
        if (pos >= end)
            throw new EOFException();
        return buf[pos++] & 0xff;
    }

    public boolean readBoolean() throws IOException {
        return next() != 0;
    }

    public short readShort() throws IOException {
        return (short) ((next() << 8) | next());
    }

    public int readInt() throws IOException {
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public int readUInt() throws IOException {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            int b = next();
            v |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0)
                return v;
        }
    }

    public void readUInt(int[] dst, int n) throws IOException {
        for (int i = 0; i < n; i++)
            dst[i] = readUInt();
    }

    public int readVI() throws IOException {
        return readUInt();
    }

    public String readString() throws IOException {
        int n = readUInt();
        char[] c = new char[n];
        for (int i = 0; i < n; i++)
            c[i] = (char) readUInt();
        return new String(c);
    }

    public byte[] readByteString() throws IOException {
        int n = readUInt();
        if (end - pos < n)
            throw new EOFException();
        byte[] b = new byte[n];
        System.arraycopy(buf, pos, b, 0, n);
        pos += n;
        return b;
    }

    /** Decodes the chars of a byte string written from a String. */
    public static String convertByteString(byte[] b) {
        Input in = new Input(b);
        StringBuilder sb = new StringBuilder(b.length);
        try {
            while (in.pos < in.end)
                sb.append((char) in.readUInt());
        } catch (IOException e) {
            throw new IllegalArgumentException("Truncated byte string");
        }
        return sb.toString();
    }

    public void close() {
    }
}
