/*
 * Converts a repository UUID to bytes for a distributed map and back. A leading boolean marks a
 * null id; otherwise the id's characters follow as two-byte chars, and reading back takes a fixed
 * count of characters.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UUIDValueSerializer implements IDistributedMap.Serializer<UUID, byte[]> {
    
    /**
     * readUUID always reads exactly this many chars, so only ids whose string has this length
     * round-trip intact.
     */
    private static final int UUID_LEN = 23;
    
    public UUID deserialize(byte[] serializedOutput) throws DistributedOperationException {
        try {
            // Bytes left over after the id are ignored, and input that is too short raises an
            // EOFException, which is wrapped like any other IOException.
            return readUUID(new DataInputStream(new UnsynchronizedByteArrayInputStream(serializedOutput)));
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }

    // A leading boolean flags a null id; otherwise the id's chars follow
    private static void writeUUID(DataOutputStream dOut, UUID id) throws IOException {
        if(id == null) {
            dOut.writeBoolean(true);
        } else {
            dOut.writeBoolean(false);
            dOut.writeChars(id.getUuidValue());
        }
    }
    private static UUID readUUID(DataInputStream dIn) throws IOException {
        boolean isNull = dIn.readBoolean();
        // A null id takes a single byte, and nothing follows the flag.
        if(isNull) return null;
        char[] c = new char[UUID_LEN];
        for(int i=0;i<UUID_LEN;i++) {
            c[i] = dIn.readChar();
        }
        return UUID.valueOf(new String(c));
    }
    public byte[] serialize(UUID originalInput) throws DistributedOperationException {
        try {
            // The buffer grows as needed; a non-null id takes 1 + 2 * 23 = 47 bytes.
            UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream(4);
            DataOutputStream dOut = new DataOutputStream(bOut);
            writeUUID(dOut, originalInput);
            dOut.flush();
            return bOut.toByteArray();
        } catch( IOException e) {
            throw new DistributedOperationException(e);
        }
    }

}
