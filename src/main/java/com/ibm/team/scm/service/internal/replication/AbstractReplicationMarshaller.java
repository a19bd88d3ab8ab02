/*
 * Serializes replication data to and from Data streams using a fixed field order that each write
 * method and its matching read method must share. Item ids travel as UTF strings, and handles as
 * an item id followed by a state id. Lists and sets are written as an int count followed by their
 * elements. Historic entries are written as fixed scalar fields followed by a length-prefixed byte
 * block from HistoryEntryPartsSerializer. Arbitrary nested objects are handed to the shared
 * ReplicationMarshaller, with IOExceptions rewrapped as TeamRepositoryException.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoryEntryPartsSerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

public abstract class AbstractReplicationMarshaller implements IReplicationMarshaller {

	/**
	 * Reuses a stream that is already a DataOutputStream, so callers that pass one down do not
	 * stack wrappers on it.
	 */
	protected DataOutputStream asDataOutputStream(OutputStream outputStream) {
		if (outputStream instanceof DataOutputStream)
			return (DataOutputStream)outputStream;
		return new DataOutputStream(outputStream);
	}

	protected DataInputStream asDataInputStream(InputStream inputStream) {
		if (inputStream instanceof DataInputStream)
			return (DataInputStream)inputStream;
		return new DataInputStream(inputStream);
	}

	protected IWorkspaceHandle asWorkspaceHandle(UUID itemId) {
		return (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(itemId, null);
	}

	protected IComponentHandle asComponentHandle(UUID itemId) {
		return (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(itemId, null);
	}

	/**
	 * A null id is written as a zero-length string, which readUUID turns back into null, so every
	 * id costs exactly one writeUTF whether it is present or not.
	 */
	protected void writeUUID(DataOutputStream dos, UUID id) throws IOException {
		if (id == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(id.getUuidValue());
		}
	}

	protected UUID readUUID(DataInputStream dis) throws IOException {
		String itemIdString = dis.readUTF();
		if (itemIdString.length() == 0)
			return null;
		return UUID.valueOf(itemIdString);
	}

	/**
	 * Always writes two ids, item then state, so a null handle keeps the same layout as a real one
	 * and readHandle stays aligned.
	 */
	protected void writeHandle(DataOutputStream dos, IItemHandle handle) throws IOException {
		if (handle == null) {
			writeUUID(dos, null);
			writeUUID(dos, null);
		} else {
			writeUUID(dos, handle.getItemId());
			writeUUID(dos, handle.getStateId());
		}
	}

	/**
	 * Fields are read in exactly the order writeHistoricEntry writes them, and changing one side
	 * without the other shifts every later field. The basis hash and rank are always read, even
	 * for plain entries, because the writer emits placeholders for them.
	 */
	protected HistoricEntry readHistoricEntry(DataInputStream dis) throws IOException {
		UUID workspaceId = readUUID(dis);
		UUID componentId = readUUID(dis);
		String graphNodeId = dis.readUTF();
		long index = dis.readLong();
		UUID contributorId = readUUID(dis);
		long date = dis.readLong();
		UUID basisId = readUUID(dis);
		long basisCount = dis.readLong();
		String basisNodeHash = dis.readUTF();
		long basisNodeRank = dis.readLong();
		// The int is an enum ordinal, so the declaration order of OperationKind must be the same
		// on both ends.
		HistoricEntry.OperationKind operationKind = HistoricEntry.OperationKind.values()[dis.readInt()];
		
		HistoricEntry entry = null;
		// The subclass is chosen from basisId alone: a non-null basis id yields a
		// HistoricBasisEntry carrying the hash and rank, and otherwise those two values are
		// dropped.
		if (basisId != null) {
			entry = new HistoricBasisEntry(workspaceId, componentId, graphNodeId,
					index, contributorId, date, basisId, basisCount, basisNodeHash, basisNodeRank, operationKind);
		} else {
			entry = new HistoricEntry(workspaceId, componentId, graphNodeId,
					index, contributorId, date, basisId, basisCount, operationKind);
		}
		
		int size = dis.readInt();
		// The parts block is length-prefixed, so this reader consumes exactly its bytes before the
		// deserializer fills in the entry.
		byte[] parts = readBytes(dis, size);
		
		HistoryEntryPartsSerializer.deserialize(parts, entry);
		
		return entry;
	}

	/**
	 * Reads exactly size bytes, growing the buffer as data arrives instead of allocating the
	 * declared size up front. For example, size 20000 with full reads takes chunks of 8192, 8192
	 * and 3616. A stream that ends early raises EOFException, and a negative size raises
	 * IOException.
	 */
	private byte[] readBytes(DataInputStream dis, int size) throws IOException {
		if (size < 0)
			throw new IOException("Invalid length: " + size); //$NON-NLS-1$
		int chunk = Math.min(size, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int remaining = size;
		while (remaining > 0) {
			// read may return fewer bytes than asked for, so the loop continues until remaining
			// reaches zero.
			int read = dis.read(buffer, 0, Math.min(buffer.length, remaining));
			if (read < 0)
				throw new EOFException();
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	protected void writeHistoricEntry(DataOutputStream dos, HistoricEntry entry) throws IOException {
		writeUUID(dos, entry.getWorkspaceId());
		writeUUID(dos, entry.getComponentId());
		dos.writeUTF(entry.getGraphNodeId());
		dos.writeLong(entry.getIndex());
		writeUUID(dos, entry.getContributorId());
		dos.writeLong(entry.getDate());
		writeUUID(dos, entry.getBasisId());
		dos.writeLong(entry.getBasisCount());
		// Plain entries still write an empty hash and a zero rank so that every entry has the same
		// field layout.
		if (entry instanceof HistoricBasisEntry) {
			dos.writeUTF(((HistoricBasisEntry) entry).getBasisHash());
			dos.writeLong(((HistoricBasisEntry) entry).getBasisRank());
		} else {
			dos.writeUTF("");
			dos.writeLong(0);
		}		
		dos.writeInt(entry.getOperation().ordinal());
		
		byte[] conflicts = HistoryEntryPartsSerializer.serialize(entry);
		dos.writeInt(conflicts.length);
		dos.write(conflicts);
	}

	/**
	 * Builds a fresh handle of the given type from the two ids written by writeHandle, and does so
	 * even when the ids are null.
	 */
	protected IItemHandle readHandle(DataInputStream dis, IItemType itemType) throws IOException {
		UUID itemId = readUUID(dis);
		UUID stateId = readUUID(dis);
		return itemType.createItemHandle(itemId, stateId);
	}
	
	/**
	 * Fills an existing handle in place and returns the same instance, or null when the item id
	 * read is empty.
	 */
	protected ItemHandle readHandle(DataInputStream dis, ItemHandle handle) throws IOException {
		// Both ids are consumed before the null check, so the stream is positioned after the
		// handle either way.
		UUID itemId = readUUID(dis);
		UUID stateId = readUUID(dis);
		if (itemId == null)
			return null;
		handle.setItemId(itemId);
		handle.setStateId(stateId);
		return handle;
	}
	
	protected ChangeHistoryHandle readChangeHistoryHandle(DataInputStream dis) throws IOException {
		return (ChangeHistoryHandle) readHandle(dis, ScmFactory.eINSTANCE.createChangeHistoryHandle());
	}

	/**
	 * Counterpart of readHandles: an int count, then two ids per handle.
	 */
	protected void writeHandles(DataOutputStream dos, List<? extends IItemHandle> handles) throws IOException {
		dos.writeInt(handles.size());
		for (IItemHandle handle : handles) {
			writeHandle(dos, handle);
		}
	}

	protected List readHandles(DataInputStream dis, IItemType itemType) throws IOException {
		int size = dis.readInt();
		List result = new ArrayList();
		for (int i = 0; i < size; i++) {
			IItemHandle handle = readHandle(dis, itemType);
			result.add(handle);
		}
		return result;
	}

	/**
	 * Writes the count, then each element through the shared marshaller with the same type code.
	 * demarshalList reads the count and lets the marshaller decode each element without being
	 * given a type.
	 */
	protected void marshalList(DataOutputStream dos, Collection objects, int type, ReplicationMarshallingContext context)
		throws TeamRepositoryException {
		try {
			dos.writeInt(objects.size());
			for (Object object : objects) {
				marshalObject(dos, object, type, context);
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	protected List demarshalList(DataInputStream dis, ReplicationMarshallingContext context) throws TeamRepositoryException {
		try {
			int size = dis.readInt();
			List result = new ArrayList();
			for (int i = 0; i < size; i++) {
				Object object = demarshalObject(dis, context);
				result.add(object);
			}
			return result;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}


	protected void writeUuidSet(DataOutputStream out, Set<UUID> uuids)
			throws IOException {
		out.writeInt(uuids.size());
		for (UUID uuid : uuids) {
			writeUUID(out, uuid);
		}
	}

	/**
	 * Duplicate ids collapse into one entry, and a zero-length id is added as null.
	 */
	protected Set<UUID> readUuidSet(DataInputStream dis) throws IOException {
		int size = dis.readInt();
		Set<UUID> result = new HashSet<UUID>();
		for (int i = 0; i < size; i++) {
			UUID uuid = readUUID(dis);
			result.add(uuid);
		}
		return result;
	}

	
	protected Object demarshalObject(DataInputStream dis, ReplicationMarshallingContext context) throws TeamRepositoryException {
		return ReplicationMarshaller.getMarshaller().demarshalInputStreamToObject(dis, context);
	}

	protected void marshalObject(DataOutputStream dos, Object object, int type, ReplicationMarshallingContext context) throws TeamRepositoryException {
		ReplicationMarshaller.getMarshaller().marshalObjectToOutputStream(type, object, dos, context);
	}

	/**
	 * Never returns normally: it always throws, with the unknown type code bound into the message.
	 */
	protected void reportUnknownObjectType(int type) throws TeamRepositoryException {
		throw new TeamRepositoryException(NLS.bind(Messages.getString("AbstractReplicationMarshaller_0"), Integer.valueOf(type))); //$NON-NLS-1$
	}
}
