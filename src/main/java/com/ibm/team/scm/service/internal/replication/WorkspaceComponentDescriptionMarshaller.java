/*
 * Serializes a WorkspaceComponentDescription in this order: component id, entry handle, basis
 * handle, then three counted lists of change-set handles, history-node strings and historic basis
 * entries. Reading follows the same order up to the change sets. After that, when the context's
 * client configuration is pre-CLIENT_CONFIG_500, each element of the second counted group is read
 * as an item-id/state-id pair that becomes a change-history handle. The read then stops before any
 * historic entries and returns the change-history form. Otherwise it reads node strings and
 * historic entries and returns the current form.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkspaceComponentDescriptionMarshaller extends AbstractReplicationMarshaller {

	@Override
	public void marshalObjectToOutputStream(Object object, int type, OutputStream outputStream, ReplicationMarshallingContext context) throws TeamRepositoryException
	{
		// The type argument is not checked here, and the object is cast straight to the
		// description type.
		WorkspaceComponentDescription desc = (WorkspaceComponentDescription) object;
		
		try
		{
			DataOutputStream dos = asDataOutputStream(outputStream);

			writeUUID(dos, desc.getComponentId());
			writeHandle(dos, desc.getComponentEntry());
			writeHandle(dos, desc.getBasis());
			
			// Each list is written as an int count followed by its elements, so the reader knows
			// how many elements to consume.
			dos.writeInt(desc.getChangeSetsAfterBasis().size());
			for (ChangeSetHandle csh : desc.getChangeSetsAfterBasis())
			{
				writeHandle(dos, csh);
			}
			
			// Only the recent-node and historic-entry lists are written; the description's
			// change-history list is not.
			List<String> recentHistoryGraphNodes = desc.getRecentHistoryGraphNodes();
			List<HistoricBasisEntry> recentHistoricBasisEntries = desc.getRecentHistoricBasisEntries();
			
			dos.writeInt(recentHistoryGraphNodes.size());
			for (String hash : recentHistoryGraphNodes)
			{
			    dos.writeUTF(hash);
			}
			dos.writeInt(recentHistoricBasisEntries.size());
			for (HistoricBasisEntry entry : recentHistoricBasisEntries) {
			    writeHistoricEntry(dos, entry);
			}
			
		} catch (IOException e)
		{
			throw new TeamRepositoryException(e);
		}
		
	}

	@Override
	public Object demarshalInputStreamToObject(InputStream inputStream, int type, ReplicationMarshallingContext context) throws TeamRepositoryException
	{
		DataInputStream dis = asDataInputStream(inputStream);
		try
		{
			UUID componentId = readUUID(dis);
			// The entry handle is read into a newly created ComponentEntryHandle, while the basis
			// and the change sets are read by passing their item types.
			ComponentEntryHandle componentEntry = (ComponentEntryHandle) readHandle(dis, ScmFactory.eINSTANCE.createComponentEntryHandle());
			BaselineHandle basis = (BaselineHandle) readHandle(dis, IBaseline.ITEM_TYPE);
			int size = readSize(dis);
			List<ChangeSetHandle> changeSetsAfterBasis = new ArrayList<ChangeSetHandle>();
			for (int i = 0; i < size; i++)
			{
				ChangeSetHandle csh = (ChangeSetHandle) readHandle(dis, IChangeSet.ITEM_TYPE);
				changeSetsAfterBasis.add(csh);
			}
			
			// The client level decides the layout of everything after the change-set list. The
			// fields before this point are shared by both layouts.
			boolean compatibility = CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_500, context.getClientConfiguration());
			
			size = readSize(dis);
			// Exactly one of recentNodes and changeHistoryHandles is non-null, matching the flag,
			// so the loop below only touches the list that was allocated.
			List<String> recentNodes = compatibility? null: new ArrayList<String>();
			List<HistoricBasisEntry> recentHistoricBasisEntries = null;
			
			List<ChangeHistoryHandle> changeHistoryHandles = compatibility ? new ArrayList<ChangeHistoryHandle>() : null;
			// read the historyNodes from stream
			for (int i = 0; i < size; i++)
			{
			    // In the compatibility layout each element is two UUIDs. For example, a count of 2
			    // reads four UUIDs and produces two handles with item and state ids set.
			    if(compatibility) {
			    	UUID itemId = readUUID(dis);
			    	UUID stateId = readUUID(dis);
			    	ChangeHistoryHandle handle = ScmFactory.eINSTANCE.createChangeHistoryHandle();
			    	handle.setItemId(itemId);
			    	handle.setStateId(stateId);
			    	changeHistoryHandles.add(handle);
			    } else {
				    recentNodes.add(dis.readUTF());
			    }
			}
			
			if(compatibility) {
				// The compatibility path returns here without reading a historic-entry count.
				// changeHistoryHandles was allocated because the flag is true.
				return new WorkspaceComponentDescription(componentId, componentEntry, basis, changeSetsAfterBasis, changeHistoryHandles != null ? changeHistoryHandles : Collections.<ChangeHistoryHandle>emptyList());
			}

			
			// read HistoricBasisEntries
			size = readSize(dis);
			// A third count follows, and each historic entry is read with readHistoricEntry and
			// cast to HistoricBasisEntry.
			recentHistoricBasisEntries = new ArrayList<HistoricBasisEntry>();
			for (int i = 0; i < size; i++) {
			    recentHistoricBasisEntries.add((HistoricBasisEntry) readHistoricEntry(dis));
			}
			
			return new WorkspaceComponentDescription(componentId, componentEntry, basis, changeSetsAfterBasis, recentNodes, recentHistoricBasisEntries);
			
		} catch (IOException e)
		{
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Rejects negative counts with an IOException, which the callers turn into a
	 * TeamRepositoryException. For example, -1 gives "Invalid element count: -1". A zero count
	 * leaves the list empty.
	 */
	private static int readSize(DataInputStream dis) throws IOException
	{
		int size = dis.readInt();
		if (size < 0)
		{
			throw new IOException("Invalid element count: " + size);
		}
		return size;
	}

}
