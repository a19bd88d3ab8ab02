/*
 * Converts replication objects to and from byte streams. Each direction takes an int type code and
 * a shared marshalling context.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.io.OutputStream;

public interface IReplicationMarshaller {
	
	public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException;
	
	public Object demarshalInputStreamToObject(InputStream inputStream, int type, ReplicationMarshallingContext context) throws TeamRepositoryException;

}
