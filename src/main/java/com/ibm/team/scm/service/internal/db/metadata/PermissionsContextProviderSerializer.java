/*
 * Converts permission context providers to and from byte arrays for a distributed map. Only the
 * read context is kept: an int context type, then the item UUID as a length-prefixed string. A
 * provider without a read context becomes an empty array, and an empty array reads back as the
 * public-permissions policy. I/O and repository failures are rethrown as
 * DistributedOperationException.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.service.internal.db.metadata.permissions.VersionablePermissionsHelper;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PermissionsContextProviderSerializer implements IDistributedMap.Serializer<IPermissionContextProvider, byte[]> {

    /**
     * Writes the char count, then two bytes per char, so "ab" takes 4 + 4 = 8 bytes; -1 marks
     * null, which keeps null apart from the empty string (count 0).
     */
    private static void writeString(DataOutputStream dOut, String str) throws IOException {
        if (str == null)
            dOut.writeInt(-1);
        else {
            dOut.writeInt(str.length());
            dOut.writeChars(str);
        }
    }
    
    /**
     * Reverses writeString by reading exactly the stored count of chars; input that ends early
     * makes readChar throw EOFException, which deserialize wraps.
     */
    private static String readString(DataInputStream dIn) throws IOException {
        int len = dIn.readInt();
        if (len == -1)
            return null;
        char[] c = new char[len];
        int idx = 0;
        while (len != 0) {
            c[idx] = dIn.readChar();
            --len;
            ++idx;
        }
        return new String(c);
    }
    
    public IPermissionContextProvider deserialize(byte[] serializedOutput) throws DistributedOperationException {
        // A zero-length array is the marker serialize writes when there is no read context.
        if (serializedOutput.length == 0)
            return ComponentVersionableToPermissionsContextPolicy.PUBLIC_PERMISSIONS;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(serializedOutput));
            // Fields must be read in the order serialize writes them: type first, then the UUID
            // string.
            int type = dis.readInt();
            String uuidValue = readString(dis);
            UUID context = UUID.valueOf(uuidValue);
            dis.close();
            return VersionablePermissionsHelper.createPermissionContextProvider(context, type);
        } catch (IOException e) {
            throw new DistributedOperationException(e);
        }
    }

    public byte[] serialize(IPermissionContextProvider originalInput) throws DistributedOperationException {
        try {
            // only want to serialize the context info
            IAuditableHandle handle = originalInput.getReadContext();
            // empty byte[] will be interpreted as PUBLIC Permissions
            if (handle == null)
                return new byte[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            // This write order is the format deserialize depends on, so changing one side requires
            // changing the other.
            dos.writeInt(VersionablePermissionsProvider.getContextType(handle));
            writeString(dos, handle.getItemId().getUuidValue());
            dos.flush();
            return out.toByteArray();
        } catch (InternalRepositoryException e) {
            throw new DistributedOperationException(e);
        } catch (IOException e) {
            throw new DistributedOperationException(e);       
        }
    }

}
