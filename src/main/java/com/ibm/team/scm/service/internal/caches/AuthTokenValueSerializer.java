/*
 * Converts an ScmAuthToken to and from bytes for a distributed map. The layout is the token
 * string, then the long timeSet, then an int role count, then each role string. Each string is
 * written as an int character count followed by two-byte chars. deserialize reads the fields back
 * in exactly the order serialize writes them.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayInputStream;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.scm.service.internal.ScmAuthToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;

public final class AuthTokenValueSerializer implements IDistributedMap.Serializer<ScmAuthToken, byte[]> {

    @Override
    public ScmAuthToken deserialize(byte[] serializedOutput) throws DistributedOperationException {
        final DataInputStream dIn = new DataInputStream(new UnsynchronizedByteArrayInputStream(serializedOutput));
        try {
            String token = readString(dIn);
            long time = dIn.readLong();
            int cnt = dIn.readInt();
            // Sized at cnt*4/3 so the set holds cnt roles under the default 0.75 load factor
            // without rehashing.
            HashSet<String> roles = new HashSet<String>(cnt*4/3);
            // Reads exactly cnt role strings; a count of zero gives an empty role set.
            while (cnt != 0) {
                roles.add(readString(dIn));
                cnt--;
            }
            return new ScmAuthToken(token, time, roles);
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }
    
    /**
     * The length is the char count, not the byte count; "abc" becomes a 4-byte length of 3
     * followed by 6 bytes of chars.
     */
    private static void writeString(DataOutputStream dOut, String str) throws IOException {
        dOut.writeInt(str.length());
        dOut.writeChars(str);
    }

    private static String readString(DataInputStream dIn) throws IOException {
        int len = dIn.readInt();
        // A length of zero returns an empty string without reading further.
        char[] c = new char[len];
        int i=0;
        while (len != 0) {
            c[i] = dIn.readChar();
            len--;
            i++;
        }
        return new String(c);
    }

    @Override
    public byte[] serialize(ScmAuthToken originalInput) throws DistributedOperationException {
        try {
            final UnsynchronizedByteArrayOutputStream bOut = new UnsynchronizedByteArrayOutputStream();
            final DataOutputStream dOut= new DataOutputStream(bOut);
            // The field order must stay in step with deserialize, which has no markers to
            // resynchronise on.
            writeString(dOut, originalInput.token);
            dOut.writeLong(originalInput.timeSet);
            dOut.writeInt(originalInput.roles.size());
            for (String role : originalInput.roles) {
                writeString(dOut, role);
            }
            dOut.flush();
            
            return bOut.toByteArray();
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }
    
}
