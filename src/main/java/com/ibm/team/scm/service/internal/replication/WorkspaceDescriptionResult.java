/*
 * Holds the answer to a workspace description request: a workspace handle, a long time value, and
 * a map from component UUID to that component's WorkspaceComponentDescription. Each per-component
 * accessor looks the id up in the map and returns one part of the stored description. The map is
 * kept and returned exactly as passed to the constructor. getType supplies the code that
 * marshaller dispatch uses to choose WorkspaceDescriptionResultMarshaller.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Response with the requested workspace data.
 * 
 */
public class WorkspaceDescriptionResult extends AbstractReplicationResult implements IRemoteReplicationResponse  {

	private final IWorkspaceHandle	workspaceStateHandle;
	/**
	 * Keyed by component id. WorkspaceDescriptionResultMarshaller builds this map from each
	 * description's getComponentId.
	 */
	private final Map<UUID,WorkspaceComponentDescription> entries;
	private final long time;

	public WorkspaceDescriptionResult(IWorkspaceHandle workspaceStateHandle, long time, Map<UUID, WorkspaceComponentDescription> entries) {
		this.workspaceStateHandle= workspaceStateHandle;
		this.time= time;
		this.entries= entries;
	}

	public IWorkspaceHandle getWorkspaceHandle() {
		return workspaceStateHandle;
	}

	public long getTime() {
		return time;
	}

	public BaselineHandle getBasisForComponent(UUID componentId) {
		// The id must be one of getComponentIds(). For any other id, get returns null and the next
		// call throws NullPointerException; the same holds for every per-component accessor below.
		WorkspaceComponentDescription	desc = entries.get(componentId);
		return desc.getBasis();
	}

	public Set<UUID> getComponentIds() {
		return entries.keySet();
	}

	public List<ChangeSetHandle> getChangeSetsAfterBasis(UUID componentId) {
		WorkspaceComponentDescription	desc = entries.get(componentId);
		return desc.getChangeSetsAfterBasis();
	}

	public List<String> getRecentHistoryGraphNodes(UUID componentId) {
		WorkspaceComponentDescription	desc = entries.get(componentId);
		return desc.getRecentHistoryGraphNodes();
	}

	public List<HistoricBasisEntry> getRecentHistoricEntries(UUID componentId) {
		WorkspaceComponentDescription	desc = entries.get(componentId);
		return desc.getRecentHistoricBasisEntries();
	}

	public List<ChangeHistoryHandle> getChangeHistoryForComponent(UUID componentId) {
		WorkspaceComponentDescription	desc = entries.get(componentId);
		return desc.getChangeHistory();
	}

	/**
	 * Returns the live map, so changes made through it are visible to all other accessors.
	 */
	public Map<UUID,WorkspaceComponentDescription> getEntries() {
		return entries;
	}

	public ComponentEntryHandle getComponentEntry(UUID componentId) {
		WorkspaceComponentDescription	desc = entries.get(componentId);
		return desc.getComponentEntry();
	}

	@Override
	public int getType() {
		// workspace description result
		return ReplicationMarshaller.WORKSPACE_DESCRIPTION_RESULT;
	}
}
