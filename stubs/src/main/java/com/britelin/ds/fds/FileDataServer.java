// A small working replacement for the maker's data server library, written from this project's calls.
package com.britelin.ds.fds;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.IllegalDataServerAccessException;
import com.britelin.ds.IllegalDataServerContentException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Holds all arrays in memory; commit rewrites the whole file atomically. The file is
 * "BDS1", a flags byte (1 = the rest is deflated), then UInt array count and per array
 * its name, UInt record count and the records as byte strings, and last a CRC32 of all before it.
 * A prepared commit is the same image in ".NAME.p2c" beside the file; helper files start with '.'.
 */
class FileDataServer implements DataServer {
    private static final byte[] MAGIC = {'B', 'D', 'S', '1'};

    private final File file;
    private final File prepared;
    private final File temp;
    private final boolean readonly;
    private boolean compress;
    private final boolean temporary;
    private final Map<String, Records> arrays = new LinkedHashMap<>();
    private int state;
    private boolean closed;

    private FileDataServer(File file, boolean readonly, boolean compress, boolean temporary) {
        this.file = file.getAbsoluteFile();
        this.prepared = new File(this.file.getParentFile(), "." + this.file.getName() + ".p2c");
        this.temp = new File(this.file.getParentFile(), "." + this.file.getName() + ".tmp");
        this.readonly = readonly;
        this.compress = compress;
        this.temporary = temporary;
    }

    static FileDataServer create(File file, boolean compress, boolean temporary) throws DataServerException {
        FileDataServer ds = new FileDataServer(file, false, compress, temporary);
        ds.prepared.delete();
        if (temporary)
            ds.file.deleteOnExit();
        ds.store(ds.file);
        return ds;
    }

    static FileDataServer open(File file, boolean readonly) throws DataServerException {
        if (!file.isFile())
            throw new DataServerException("No data server file: " + file);
        FileDataServer ds = new FileDataServer(file, readonly, false, false);
        if (ds.prepared.isFile()) {
            try {
                ds.load(ds.prepared);
                ds.state = 2;
                return ds;
            } catch (IllegalDataServerContentException e) {
                // an unfinished prepare: the last commit stands
            }
        }
        ds.load(ds.file);
        return ds;
    }

    // --- the image ---

    private synchronized void store(File target) throws DataServerException {
        try {
            Output body = new Output();
            body.writeUInt(arrays.size());
            for (Records r : arrays.values()) {
                body.writeString(r.name);
                body.writeUInt(r.records.size());
                for (byte[] b : r.records)
                    body.writeByteString(b);
            }
            byte[] bytes = body.toByteArray();
            if (compress) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try (DeflaterOutputStream dout = new DeflaterOutputStream(bout)) {
                    dout.write(bytes);
                }
                bytes = bout.toByteArray();
            }
            CRC32 crc = new CRC32();
            crc.update(MAGIC);
            crc.update(compress ? 1 : 0);
            crc.update(bytes);
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(MAGIC);
                out.write(compress ? 1 : 0);
                out.write(bytes);
                long c = crc.getValue();
                out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
                out.getChannel().force(true);
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            temp.delete();
            throw new DataServerException("Cannot write " + target, e);
        }
    }

    /** Replaces the arrays with those of the image; Records objects handed out before stay valid. */
    private synchronized void load(File source) throws DataServerException {
        byte[] all;
        try {
            all = Files.readAllBytes(source.toPath());
        } catch (IOException e) {
            throw new DataServerException("Cannot read " + source, e);
        }
        int n = all.length - 4;
        CRC32 crc = new CRC32();
        crc.update(all, 0, Math.max(n, 0));
        if (n < 5 || all[0] != MAGIC[0] || all[1] != MAGIC[1] || all[2] != MAGIC[2] || all[3] != MAGIC[3]
                || (int) crc.getValue() != ((all[n] & 0xff) << 24 | (all[n + 1] & 0xff) << 16 | (all[n + 2] & 0xff) << 8 | (all[n + 3] & 0xff)))
            throw new IllegalDataServerContentException("Not a data server file: " + source);
        try {
            byte[] bytes = Arrays.copyOfRange(all, 5, n);
            compress = (all[4] & 1) != 0;
            if (compress) {
                try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
                    bytes = in.readAllBytes();
                }
            }
            Input in = new Input(bytes);
            Map<String, ArrayList<byte[]>> image = new LinkedHashMap<>();
            for (int i = in.readUInt(); i > 0; i--) {
                String name = in.readString();
                ArrayList<byte[]> records = new ArrayList<>();
                for (int j = in.readUInt(); j > 0; j--)
                    records.add(in.readByteString());
                image.put(name, records);
            }
            for (Iterator<String> it = arrays.keySet().iterator(); it.hasNext(); )
                if (!image.containsKey(it.next()))
                    it.remove();
            for (Map.Entry<String, ArrayList<byte[]>> e : image.entrySet()) {
                Records r = arrays.get(e.getKey());
                if (r == null)
                    arrays.put(e.getKey(), r = new Records(e.getKey()));
                r.records = e.getValue();
            }
        } catch (IOException e) {
            throw new IllegalDataServerContentException("Damaged data server file: " + source);
        }
    }

    private void checkOpen() {
        if (closed)
            throw new IllegalDataServerAccessException("Data server is closed: " + file);
    }

    private void checkWritable() {
        checkOpen();
        if (readonly)
            throw new IllegalDataServerAccessException("Data server is read-only: " + file);
    }

    // --- DataServer ---

    public synchronized SegmentArray get(String name) throws DataServerException {
        checkOpen();
        return arrays.get(name);
    }

    public synchronized SegmentArray allocate(String name) throws DataServerException {
        checkWritable();
        if (arrays.containsKey(name))
            throw new DataServerException("Array exists: " + name);
        Records r = new Records(name);
        arrays.put(name, r);
        state = 1;
        return r;
    }

    public String getURI() {
        return file.toURI().toString();
    }

    public boolean isReadonly() {
        return readonly;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void commit() throws DataServerException {
        checkOpen();
        if (state == 0)
            return;
        checkWritable();
        store(file);
        prepared.delete();
        state = 0;
    }

    public synchronized void prepareToCommit() throws DataServerException {
        checkWritable();
        store(prepared);
        state = 2;
    }

    public synchronized void rollback() throws DataServerException {
        checkOpen();
        prepared.delete();
        load(file);
        state = 0;
    }

    public synchronized void close() throws DataServerException {
        if (closed)
            return;
        closed = true;
        arrays.clear();
        if (temporary) {
            file.delete();
            temp.delete();
            prepared.delete();
        }
    }

    public synchronized void delete() throws DataServerException {
        checkWritable();
        close();
        file.delete();
        temp.delete();
        prepared.delete();
        if (file.exists())
            throw new DataServerException("Cannot delete " + file);
    }

    /** A commit rewrites the whole file, so there is never wasted space to compact. */
    public void defragment(boolean wait) {
    }

    public void waitUntilDefragmentationFinished() {
    }

    private class Records implements SegmentArray {
        final String name;
        ArrayList<byte[]> records = new ArrayList<>();

        Records(String name) {
            this.name = name;
        }

        public int allocate() throws DataServerException {
            synchronized (FileDataServer.this) {
                checkWritable();
                records.add(new byte[0]);
                state = 1;
                return records.size() - 1;
            }
        }

        public Input read(int index) throws DataServerException {
            synchronized (FileDataServer.this) {
                checkOpen();
                if (index < 0 || index >= records.size())
                    throw new DataServerException("No record " + index + " in array " + name + " of " + file);
                return new Input(records.get(index));
            }
        }

        public void write(int index, Output out) throws DataServerException {
            synchronized (FileDataServer.this) {
                checkWritable();
                if (index < 0 || index >= records.size())
                    throw new DataServerException("No record " + index + " in array " + name + " of " + file);
                records.set(index, out.toByteArray());
                state = 1;
            }
        }

        public int getSegmentCount() {
            synchronized (FileDataServer.this) {
                return records.size();
            }
        }

        public DataServer getDataServer() {
            return FileDataServer.this;
        }
    }
}
