/*
 * Serves reads from a fixed in-memory byte array as a random-access content source, checking each
 * requested range against the array length before copying; close does nothing because no resource
 * is held.
 */
package com.ibm.team.scm.service.internal.content;

import java.io.IOException;

/**
 * Converts a byte[] to a random access content source.
 */
public class ByteArrayContentSource extends RandomAccessContentSource {
    
    protected final byte[] bytes;

    public ByteArrayContentSource(final byte[] bytes) {
        this.bytes = bytes;
    }

    public void copyBytes(final byte[] toArray, final long offset, final int length) throws IOException {
        offsetCopyBytes(toArray, 0, offset, length);
    }
    
    /**
     * A negative offset is an argument error, while a range past the end is an IOException. For
     * example, offset 8 with length 4 on a 10-byte array gives 12 > 10 and fails. The long offset
     * is cast to int only after these checks.
     */
    public void offsetCopyBytes(final byte[] toArray, final int targetOffset, final long offset, final int length) throws IOException {
        if (offset < 0) {
            throw new IllegalArgumentException("offset cannot be negative");
        }
        
        if (offset + length > bytes.length) {
            throw new IOException("offset out of range");
        }
        
        System.arraycopy(bytes, (int)offset, toArray, targetOffset, length);
    }
    
    public byte getByte(final long position) throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("offset cannot be negative");
        }
        
        if (position >= bytes.length) {
            throw new IOException("position out of range");
        }
        
        return bytes[(int)position];
    }
   
    public byte[] getBytes(final long offset, final int length) throws IOException {
        // Allocates exactly length bytes and fills them from position 0 of the new array.
        final byte[] result = new byte[length];
        offsetCopyBytes(result, 0, offset, length);
        return result;
    }

    public long getLength() throws IOException {
        return bytes.length;
    }
    
    public void close() {
    }

}
