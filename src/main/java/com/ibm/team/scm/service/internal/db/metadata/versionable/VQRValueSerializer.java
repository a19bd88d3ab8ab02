/*
 * Converts a VersionableQueryRecord to and from a byte array for a distributed map, writing
 * parentId, stateId and name in that fixed order and reading them back in the same order. Each
 * UUID is a one-byte null flag followed by its characters. The name is an int length, -1 for null,
 * followed by its characters, each character taking two bytes.
 */
package com.ibm.team.scm.service.internal.db.metadata.versionable;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VQRValueSerializer implements IDistributedMap.Serializer<VersionableQueryRecord, byte[]> {

    /**
     * readUUID reads exactly this many characters, so every non-null UUID written by writeUUID
     * must have a value of this length, or the fields after it are read from the wrong offset.
     */
    private static final int UUID_LEN = 23;

    /**
     * An array shorter than the encoded fields makes a read hit end of stream, and that
     * IOException is wrapped in DistributedOperationException.
     */
    public VersionableQueryRecord deserialize(byte[] serializedOutput) throws DistributedOperationException {
        try {
            DataInputStream dIn = new DataInputStream(new UnsynchronizedByteArrayInputStream(serializedOutput));
            UUID parentId = readUUID(dIn);
            UUID stateId = readUUID(dIn);
            String name = readString(dIn);
            return new VersionableQueryRecord(parentId, stateId, name);
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }

    private static void writeUUID(DataOutputStream dOut, UUID id) throws IOException {
        if (id == null) {
            dOut.writeBoolean(true);
        } else {
            dOut.writeBoolean(false);
            dOut.writeChars(id.getUuidValue());
        }
    }

    private static UUID readUUID(DataInputStream dIn) throws IOException {
        boolean isNull = dIn.readBoolean();
        if (isNull) {
            return null;
        }
        char[] c = new char[UUID_LEN];
        for (int i=0; i < UUID_LEN; i++) {
            c[i] = dIn.readChar();
        }
        return UUID.valueOf(new String(c));
    }
    
    /**
     * For "ab" this writes 0,0,0,2 and then 0,97,0,98, eight bytes in all.
     */
    private static void writeString(DataOutputStream dOut, String str) throws IOException {
        if (str == null) {
            dOut.writeInt(-1);
        } else {
            dOut.writeInt(str.length());
            dOut.writeChars(str);
        }
    }
    
    private static String readString(DataInputStream dIn) throws IOException {
        int len = dIn.readInt();
        if (len == -1) {
            return null;
        }
        char[] c = new char[len];
        // Counts len down to zero while i walks forward, so a length of 0 yields an empty string
        // rather than null.
        for (int i=0; len != 0; i++,len--) {
            c[i] = dIn.readChar();
        }
        return new String(c);
    }

    public byte[] serialize(VersionableQueryRecord originalInput) throws DistributedOperationException {
        try {
            UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream(4);
            DataOutputStream dOut = new DataOutputStream(bOut);
            writeUUID(dOut, originalInput.parentId);
            writeUUID(dOut, originalInput.stateId);
            writeString(dOut, originalInput.name);
            dOut.flush();
            return bOut.toByteArray();
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }

}
