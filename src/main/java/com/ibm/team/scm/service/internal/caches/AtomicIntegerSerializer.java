/*
 * Converts an AtomicInteger to and from the four bytes written by DataOutputStream.writeInt
 * (big-endian) for storage in a distributed map. IOExceptions are rethrown as
 * DistributedOperationException.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AtomicIntegerSerializer implements
        IDistributedMap.Serializer<AtomicInteger, byte[]> {
    
    public AtomicIntegerSerializer() {
    }

    @Override
    public AtomicInteger deserialize(byte[] serializedOutput)
            throws DistributedOperationException {
        // Only the first four bytes are read; a shorter array gives an EOFException, which is
        // wrapped below.
        DataInputStream din = new DataInputStream(new UnsynchronizedByteArrayInputStream(serializedOutput));
        try {
            return new AtomicInteger(din.readInt());
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }

    @Override
    public byte[] serialize(AtomicInteger originalInput)
            throws DistributedOperationException {
        try {
            // The initial capacity of 4 matches writeInt's output; for example, 258 becomes 00 00
            // 01 02.
            UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream(4);
            DataOutputStream dOut= new DataOutputStream(bOut);
            dOut.writeInt(originalInput.get());
            dOut.flush();
            return bOut.toByteArray();
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }
    
}
