/*
 * Replication marshalling for a wrapped versionable identifier, written as four length-prefixed
 * UTF strings through a DataOutputStream and read back in the same order to rebuild the wrapper.
 * Both directions check the type code against VERSION_IDENTIFIER and rethrow any IOException as a
 * TeamRepositoryException.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VersionIdentifierMarshaller extends AbstractReplicationMarshaller {

    @Override
    public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException
    {
	if (type != ReplicationMarshaller.VERSION_IDENTIFIER) reportUnknownObjectType(type);

	// The cast assumes the caller passes a VersionableIdentifierWrapper; any other object fails
	// here with a ClassCastException.
	VersionableIdentifierWrapper viw = (VersionableIdentifierWrapper) object;
	IVersionableIdentifier vi = viw.getIdentifier();
	
	DataOutputStream dos = asDataOutputStream(outputStream);
	try
	{
	    // The write order (item id, state id, short version id, repository id) is the wire format,
	    // and demarshalling reads in exactly this order. writeUTF limits each string to 65535
	    // encoded bytes.
	    dos.writeUTF(viw.getItemId().getUuidValue());
	    dos.writeUTF(viw.getStateId().getUuidValue());
	    dos.writeUTF(vi.getShortVersionId());
	    // The repository id comes from the identifier itself rather than from the wrapper.
	    dos.writeUTF(VersionableIdentifierUtil.getRepositoryId(vi).getUuidValue());
	} catch (IOException e)
	{
	    throw new TeamRepositoryException(e);
	}
    }

    @Override
    public Object demarshalInputStreamToObject(InputStream inputStream, int type, ReplicationMarshallingContext context) throws TeamRepositoryException
    {
	if (type != ReplicationMarshaller.VERSION_IDENTIFIER) reportUnknownObjectType(type);

	DataInputStream dis = asDataInputStream(inputStream);
	try
	{
	    String itemId = dis.readUTF();
	    String stateId = dis.readUTF();
	    String versionNumber = dis.readUTF();
	    String repositoryId = dis.readUTF();
	
	    // Only the version number and the repository id rebuild the identifier; the item and state
	    // ids travel beside it on the wrapper.
	    VersionableIdentifier identifier = VersionableIdentifierUtil.createVersionIdentifier(versionNumber, UUID.valueOf(repositoryId));
	    
	    return new VersionableIdentifierWrapper(UUID.valueOf(itemId), UUID.valueOf(stateId), identifier);
	    
	} catch (IOException e)
	{
	    throw new TeamRepositoryException(e);
	}
    }

}
