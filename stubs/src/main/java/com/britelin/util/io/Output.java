// A small working replacement for the maker's io library, written from this project's calls.
package com.britelin.util.io;

import java.io.IOException;
import java.util.Arrays;

/** A growable byte buffer; the write position is always the end of the data. */
public class Output {
    private byte[] buf;
    private int size;

    public Output() {
        this(64);
    }

    public Output(int capacity) {
        buf = new byte[Math.max(capacity, 16)];
    }

    private void put(int b) {
        if (size == buf.length)
            buf = Arrays.copyOf(buf, size * 2);
        buf[size++] = (byte) b;
    }

    public void write(int b) throws IOException {
        put(b);
    }

    public void writeByte(int b) throws IOException {
        put(b);
    }

    public void writeBoolean(boolean b) throws IOException {
        put(b ? 1 : 0);
    }

    public void writeShort(int v) throws IOException {
        put(v >> 8);
        put(v);
    }

    public void writeInt(int v) throws IOException {
        writeShort(v >> 16);
        writeShort(v);
    }

    public void writeLong(long v) throws IOException {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    /** Any int, negative ones too: 7 bits a byte, low group first, 1 to 5 bytes. */
    public void writeUInt(int v) throws IOException {
        while ((v & ~0x7f) != 0) {
            put((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        put(v);
    }

    public void writeVI(int v) throws IOException {
        writeUInt(v);
    }

    /** The length, then each char as a UInt; null is written as "". */
    public void writeString(String s) throws IOException {
        if (s == null)
            s = "";
        writeUInt(s.length());
        for (int i = 0; i < s.length(); i++)
            writeUInt(s.charAt(i));
    }

    /** A byte[] as it is, a String as the UInt encoding of its chars; both preceded by the byte count. */
    public void writeByteString(Object o) throws IOException {
        byte[] b;
        if (o instanceof byte[]) {
            b = (byte[]) o;
        } else {
            Output chars = new Output();
            String s = o == null ? "" : o.toString();
            for (int i = 0; i < s.length(); i++)
                chars.writeUInt(s.charAt(i));
            b = chars.toByteArray();
        }
        writeUInt(b.length);
        for (byte x : b)
            put(x);
    }

    /** Sets the position and the size. */
    public void seek(int pos) {
        if (pos > buf.length)
            buf = Arrays.copyOf(buf, pos);
        size = pos;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, size);
    }
}
