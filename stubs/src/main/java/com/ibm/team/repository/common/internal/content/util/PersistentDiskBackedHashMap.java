// Stand-in for the host platform: a map whose values are kept in a file (the heap) instead of in
// memory; the keys and the offsets of their values stay in memory. Values are written with
// writeObject and read back with readObject (Java serialization unless a subclass changes it); both
// get flags 1 for every stored value.
package com.ibm.team.repository.common.internal.content.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PersistentDiskBackedHashMap<K, V> extends AbstractMap<K, V> {

    private static final int VALUE_FLAGS = 1;

    /** The file the values are written to. */
    protected final Heap heap;

    private final Map<K, Long> offsets;

    public PersistentDiskBackedHashMap(long initialCapacity, double loadFactor, File file) {
        this.offsets = new HashMap<K, Long>((int) Math.min(initialCapacity, Integer.MAX_VALUE / 2), (float) loadFactor);
        try {
            this.heap = new Heap(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes {@code o} to the heap; answers its offset. */
    protected long writeObject(Object o, int flags) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.flush();
        long offset = heap.allocate(bytes.size());
        bytes.writeTo(heap.getOutputStream(offset));
        return offset;
    }

    /** Reads an object written by writeObject. */
    protected Object readObject(InputStream in, int flags) throws IOException, ClassNotFoundException {
        return new ObjectInputStream(in).readObject();
    }

    @Override
    public V put(K key, V value) {
        V old = get(key);
        try {
            offsets.put(key, value == null ? Long.valueOf(-1) : Long.valueOf(writeObject(value, VALUE_FLAGS)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return old;
    }

    @Override
    public boolean containsKey(Object key) {
        return offsets.containsKey(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        Long offset = offsets.get(key);
        if (offset == null || offset.longValue() < 0) {
            return null;
        }
        try {
            return (V) readObject(heap.getInputStream(offset.longValue()), VALUE_FLAGS);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public V remove(Object key) {
        V old = get(key);
        offsets.remove(key);
        return old;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<K> keys = offsets.keySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    public Map.Entry<K, V> next() {
                        K key = keys.next();
                        return new SimpleImmutableEntry<K, V>(key, get(key));
                    }

                    public void remove() {
                        keys.remove();
                    }
                };
            }

            @Override
            public int size() {
                return offsets.size();
            }
        };
    }

    /** Closes the heap file; the map is unusable afterwards. */
    public void close() throws IOException {
        heap.close();
    }

    /** The heap file: space is allocated at its end and read and written at offsets. */
    protected static final class Heap {

        private final RandomAccessFile file;

        Heap(File path) throws IOException {
            this.file = new RandomAccessFile(path, "rw"); //$NON-NLS-1$
            this.file.setLength(0);
        }

        /** Reserves {@code size} bytes (plus a length prefix) and answers where to write them. */
        public synchronized long allocate(int size) throws IOException {
            long offset = file.length();
            file.seek(offset);
            file.writeInt(size);
            file.setLength(offset + 4 + size);
            return offset;
        }

        public OutputStream getOutputStream(final long offset) {
            return new OutputStream() {
                private long position = offset + 4;

                @Override
                public void write(int b) throws IOException {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    synchronized (Heap.this) {
                        file.seek(position);
                        file.write(b, off, len);
                    }
                    position += len;
                }
            };
        }

        public InputStream getInputStream(long offset) throws IOException {
            byte[] data;
            synchronized (this) {
                file.seek(offset);
                data = new byte[file.readInt()];
                file.readFully(data);
            }
            return new java.io.ByteArrayInputStream(data);
        }

        void close() throws IOException {
            file.close();
        }
    }
}
