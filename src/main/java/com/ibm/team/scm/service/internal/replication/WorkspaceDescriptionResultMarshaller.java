/*
 * Writes and reads a WorkspaceDescriptionResult as: workspace handle, long time, entry count, then
 * each component description. Each description is delegated to the shared ReplicationMarshaller.
 * The type argument is not consulted. On reading, descriptions are collected into a HashMap keyed
 * by component id and wrapped in a new result.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class WorkspaceDescriptionResultMarshaller extends AbstractReplicationMarshaller {

	@Override
	public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException {
		WorkspaceDescriptionResult result = (WorkspaceDescriptionResult) object;
		DataOutputStream dos = asDataOutputStream(outputStream);
		try {
			writeHandle(dos, result.getWorkspaceHandle());
			dos.writeLong(result.getTime());
			// The count prefix is what lets demarshalInputStreamToObject know how many
			// descriptions to read in its loop.
			dos.writeInt(result.getEntries().size());
			for(WorkspaceComponentDescription entry : result.getEntries().values()) {
				writeComponentEntry(dos, entry, context);
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	@Override
	public Object demarshalInputStreamToObject(InputStream inputStream, int type, ReplicationMarshallingContext context) throws TeamRepositoryException {
		DataInputStream dis = asDataInputStream(inputStream);
		try {
			IWorkspaceHandle ws = (IWorkspaceHandle) readHandle(dis, IWorkspace.ITEM_TYPE);
			long time = dis.readLong();
			int size = dis.readInt();
			Map<UUID, WorkspaceComponentDescription> entries = new HashMap<UUID, WorkspaceComponentDescription>();
			for( int i = 0; i < size; i++) {
				WorkspaceComponentDescription entry = readComponentEntry(dis,  context);
				// If two descriptions share a component id, the later one replaces the earlier.
				// For example, a count of 3 with one duplicate yields a map of size 2.
				entries.put(entry.getComponentId(), entry);
			}
			return new WorkspaceDescriptionResult(ws, time, entries);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private void writeComponentEntry(DataOutputStream dos, WorkspaceComponentDescription entry, ReplicationMarshallingContext context) throws TeamRepositoryException {
		// 13: workspace component description
		ReplicationMarshaller.getMarshaller().marshalObjectToOutputStream(ReplicationMarshaller.WORKSPACE_COMPONENT_DESCRIPTION, entry, dos, context);
	}

	private WorkspaceComponentDescription readComponentEntry(DataInputStream dis, ReplicationMarshallingContext context) throws TeamRepositoryException {
		// No type code is passed here, so the shared marshaller must determine the object kind
		// from the stream written by writeComponentEntry.
		return (WorkspaceComponentDescription) ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(dis, context);
	}
	

}
