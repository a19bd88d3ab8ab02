/*
 * A replication request that, when handled, describes the current state of one workspace.
 * handleRequest builds local workspace data for the workspace and component filter, loads the
 * workspace's component entries within the given transaction, then maps each component id to a
 * description built from that component's change history. The reply carries the workspace state
 * handle, the workspace time and that map. getType supplies the code the replication marshaller
 * uses to identify this request.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.compare.IComponentData;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalWorkspaceData;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkspaceDescriptionRequest extends AbstractReplicationRequest
{
	private final IWorkspaceHandle workspaceHandle;
	private final ComponentFilter filter;
	/**
	 * Component ids supplied with the request; handleRequest hands them to
	 * getComponentDescriptions as componentsWithHistory.
	 */
	private final Set<UUID> localComponents;
	
	public WorkspaceDescriptionRequest(IWorkspaceHandle workspaceHandle, Set<UUID> localComponents, ComponentFilter filter)
	{
		super();
		this.workspaceHandle = workspaceHandle;
		this.localComponents = localComponents;
		this.filter = filter;
	}
	
	public IWorkspaceHandle getWorkspaceHandle()
	{
		return workspaceHandle;
	}
	
	public ComponentFilter getFilter()
	{
		return filter;
	}
	
	public Set<UUID> getLocalComponents()
	{
		return localComponents;
	}
	
	public int getType()
	{
		return ReplicationMarshaller.WORKSPACE_DESCRIPTION_REQUEST;
	}
	
	@Override
	public IRemoteReplicationResponse handleRequest(ScmTransactionContext rtc) throws TeamRepositoryException
	{
		// LOCAL tags this data as the local side of a workspace comparison.
		LocalWorkspaceData data = new LocalWorkspaceData(IWorkspaceData.LOCAL, rtc, getWorkspaceHandle(), getFilter());
		
		// The lookup works over a collection of workspaces, so the single workspace is wrapped in
		// a one-element list.
		Collection<WorkspaceUtils.WorkspaceComponentEntries> componentEntries = WorkspaceUtils.findComponentEntriesForWorkspaces(Collections.singletonList(getWorkspaceHandle()), rtc);
		// Component entries are loaded into the data here, before the description loop reads
		// component ids and entries from it.
		data.populateComponentEntries(componentEntries);
		
		Map<UUID,WorkspaceComponentDescription> entries = getComponentDescriptions(data,getLocalComponents());
		
		// The state handle pins the exact workspace state that was described, and the time is sent
		// alongside it.
		return new WorkspaceDescriptionResult((IWorkspaceHandle) data.getWorkspace().getStateHandle(), data.getWorkspace().getTime(), entries);
	}

    /**
     * Builds one description per component id reported by the data, keyed by that id in a HashMap,
     * so a repeated id would keep only the last description.
     */
    private Map<UUID,WorkspaceComponentDescription> getComponentDescriptions(LocalWorkspaceData data, Set<UUID> componentsWithHistory) throws TeamRepositoryException
	{
		Map<UUID,WorkspaceComponentDescription> result = new HashMap<UUID, WorkspaceComponentDescription>();
		for (UUID componentId : data.getComponentIds())
		{
			IComponentData changeHistory = data.getChangeHistoryDescriptor(componentId);
			
			// Taking the entry's state handle records the specific state of the component entry
			// rather than just the item.
			ComponentEntryHandle componentEntry = (ComponentEntryHandle) data.getComponentEntry(componentId).getStateHandle();
			BaselineHandle basis = changeHistory.getBasis();
			List<ChangeSetHandle> changeSetsAfterBasis = changeHistory.getChangeSetsAfterBasis();
			List<String> recentNodes = changeHistory.getRecentHistoryGraphNodes();
			List<HistoricBasisEntry> recentHistoricBasis = changeHistory.getRecentHistoricEntries();
			// Each description bundles the entry with the basis baseline, change sets after the
			// basis, recent history graph nodes and recent historic basis entries.
			WorkspaceComponentDescription wcd = new WorkspaceComponentDescription(componentId, componentEntry, basis, changeSetsAfterBasis, recentNodes, recentHistoricBasis);
			result.put(componentId, wcd);
		}
		
		return result;
	}
}
