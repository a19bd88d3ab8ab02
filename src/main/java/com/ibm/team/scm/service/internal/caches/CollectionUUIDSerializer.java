/*
 * Converts a TransactionalCollection of UUIDs to and from bytes: a four-byte count followed by
 * each UUID's string value as two-byte chars with no separators. Decoding reads a fixed 23 chars
 * per id, collects the ids into a HashSet and wraps the set as a new TransactionalCollection.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

public class CollectionUUIDSerializer implements IDistributedMap.Serializer<TransactionalCollection<UUID>, byte[]> {

    public CollectionUUIDSerializer() {
        
    }
    
    /**
     * Decoding depends on every getUuidValue string being exactly this many chars, because
     * writeUUID stores no length. Three ids take 4 + 3*46 = 142 bytes.
     */
    private static final int UUID_LEN = 23;
    @Override
    public TransactionalCollection<UUID> deserialize(byte[] serializedOutput) throws DistributedOperationException {
        try {
            DataInputStream dIn = new DataInputStream(new UnsynchronizedByteArrayInputStream(serializedOutput));
            int cnt = dIn.readInt();
            // Sized at cnt*4/3 to hold cnt ids under the default load factor.
            HashSet<UUID> set = new HashSet<UUID>(cnt*4/3);
            while (cnt != 0) {
                set.add(readUUID(dIn));
                cnt--;
            }
            // Built from a set, so duplicates collapse and the original order is not kept.
            return TransactionalCollection.newCollection(set);
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }
    
    private static void writeUUID(DataOutputStream dOut, UUID id) throws IOException {
        dOut.writeChars(id.getUuidValue());
    }

    private static UUID readUUID(DataInputStream dIn) throws IOException {
        char[] c = new char[UUID_LEN];
        for (int i=0; i<UUID_LEN; i++) {
            c[i] = dIn.readChar();
        }
        return UUID.valueOf(new String(c));
    }

    @Override
    public byte[] serialize(TransactionalCollection<UUID> originalInput) throws DistributedOperationException {
        try {
            // 4 is only the initial capacity, enough for the count; the stream grows as ids are
            // written.
            final UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream(4);
            final DataOutputStream dOut= new DataOutputStream(bOut);
            final Collection<UUID> c = originalInput.elements();
            dOut.writeInt(c.size());
            for (UUID id : c) {
                writeUUID(dOut, id);
            }
            dOut.flush();
            
            return bOut.toByteArray();
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }

}
