/*
 * Converts workspace description requests and component filters to and from a binary stream,
 * choosing the format by the type code passed in. A request is written as the workspace UUID
 * string, the set of local component UUIDs, then its filter marshalled as a nested
 * COMPONENT_FILTER object. A filter is written as its inclusion flag followed by its component
 * UUID set. Reading must consume fields in exactly the order they were written. IOExceptions are
 * wrapped in TeamRepositoryException.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public class WorkspaceDescriptionRequestMarshaller extends AbstractReplicationMarshaller {


	@Override
	public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException {
		
		DataOutputStream out = asDataOutputStream(outputStream);
		// 11: workspace description request, 22: component filter
		if (type == ReplicationMarshaller.WORKSPACE_DESCRIPTION_REQUEST) {
			marshalWorkspaceDescriptionRequest(object, out,context);
		} else if (type == ReplicationMarshaller.COMPONENT_FILTER) {
			marshalComponentFilter(out, object);
		} else {
			reportUnknownObjectType(type);
		}
	}


	@Override
	public Object demarshalInputStreamToObject(InputStream inputStream, int type, ReplicationMarshallingContext context) throws TeamRepositoryException {
		DataInputStream dis = asDataInputStream(inputStream);
		if (type == ReplicationMarshaller.WORKSPACE_DESCRIPTION_REQUEST) {
			return demarshalWorkspaceDescriptionRequest(dis, context);
		} else if (type == ReplicationMarshaller.COMPONENT_FILTER) {
			return demarshalComponentFilter(dis);
		} else {
			reportUnknownObjectType(type);
		}
		// Reached only when the type matches neither code and reportUnknownObjectType returns
		// without throwing.
		return null;
	}


	private void marshalWorkspaceDescriptionRequest(Object object, DataOutputStream out, ReplicationMarshallingContext context) throws TeamRepositoryException {
		try {
			WorkspaceDescriptionRequest desc = (WorkspaceDescriptionRequest) object;
			out.writeUTF(desc.getWorkspaceHandle().getItemId().getUuidValue());
			Set<UUID> localComponents = desc.getLocalComponents();
			writeUuidSet(out, localComponents);
			marshalObject(out, desc.getFilter(), ReplicationMarshaller.COMPONENT_FILTER, context);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}


	private Object demarshalWorkspaceDescriptionRequest(DataInputStream dis, ReplicationMarshallingContext context) throws TeamRepositoryException {
		try {
			// Fields are read in the order marshalWorkspaceDescriptionRequest wrote them: UUID
			// string, UUID set, nested filter. Reordering either side corrupts every later field.
			String wsId = dis.readUTF();
			Set<UUID> localComponents = readUuidSet(dis);
			ComponentFilter filter = (ComponentFilter) demarshalObject(dis, context);
			return new WorkspaceDescriptionRequest(asWorkspaceHandle(UUID.valueOf(wsId)), localComponents, filter);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}


	private void marshalComponentFilter(DataOutputStream dos, Object object) throws TeamRepositoryException {
		try {
			ComponentFilter filter = (ComponentFilter) object;
			// The inclusion flag precedes the id set on the wire, and demarshalComponentFilter
			// reads them in that same order.
			dos.writeBoolean(filter.isInclusion());
			writeUuidSet(dos, filter.getComponentIds());
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}


	private Object demarshalComponentFilter(DataInputStream dis) throws TeamRepositoryException {
		try {
			boolean inclusion = dis.readBoolean();
			Set<UUID> ids = readUuidSet(dis);
			// The constructor takes the ids first and the flag second, the reverse of the stream
			// order.
			return new ComponentFilter(ids, inclusion);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
}
