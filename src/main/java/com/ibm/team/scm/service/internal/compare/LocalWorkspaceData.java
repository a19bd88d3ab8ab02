/*
 * Workspace-side comparison data for a workspace in this repository. The constructor loads the
 * workspace, records a workspace time dependency in the transaction context and checks read access
 * to it. updateWorkspaceComponentInfo fills the component entry map from the entry group that
 * belongs to this workspace. It keeps only components that pass the filter and read validation,
 * and records a change history time dependency for each one kept. The per-component lookups and
 * getComponentIds read that map, so they depend on the map having been filled first.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An {@link AbstractWorkspaceData} along with any data of the workspace needed by a comparison.
 */
public class LocalWorkspaceData extends AbstractWorkspaceData {

	private final ScmTransactionContext rtc;
	private final Workspace workspace;
	/**
	 * Stays null until populateComponentEntries finds this workspace among the groups it is given;
	 * each reader of the map relies on that having happened.
	 */
	private Map/*<UUID,ComponentEntry>*/ componentEntries;
	private final ComponentFilter filter;

	public LocalWorkspaceData(int type, ScmTransactionContext transationContext, IWorkspaceHandle workspaceHandle, ComponentFilter filter) throws TeamRepositoryException {
		super(type);
		this.rtc = transationContext;
		this.filter = filter;
		this.workspace = WorkspaceUtils.retrieve(workspaceHandle, transationContext);
		// The workspace is loaded first because both the time dependency and the read access check
		// take the fetched Workspace.
		rtc.addWorkspaceTimeDependency(workspace);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);
	}

	public boolean isDistributed() {
		return false;
	}

	protected IWorkspaceHandle getWorkspaceStateHandle() {
		return (IWorkspaceHandle) workspace.getStateHandle();
	}

	public long getWorkspaceTime() {
		return workspace.getTime();
	}

	public IWorkspaceHandle getWorkspaceHandle() {
		return workspace;
	}

	public void updateWorkspaceComponentInfo(ChangeHistorySyncReport report, Collection/*<WorkspaceComponentEntries>*/ localWorkspaceComponentEntries) throws TeamRepositoryException {
		populateComponentEntries(localWorkspaceComponentEntries);
		// Entries are loaded before the superclass update runs.
		super.updateWorkspaceComponentInfo(report, localWorkspaceComponentEntries);
	}
	
	/**
	 * Fetch and store the component entries of this workspace that pass the filter and the read access check.
	 */
	public void populateComponentEntries(Collection/*<WorkspaceComponentEntries>*/ localWorkspaceComponentEntries) throws TeamRepositoryException {
		for (Iterator iter = localWorkspaceComponentEntries.iterator(); iter.hasNext();) {
			WorkspaceUtils.WorkspaceComponentEntries wce = (WorkspaceUtils.WorkspaceComponentEntries) iter.next();
			// Only the first group whose workspace has the same item id is used; its entries are
			// copied into a list so they can be sliced.
			if (wce.ws.sameItemId(workspace)) {
				populateComponentEntries(new ArrayList(wce.ce));
				break;
			}
		}
	}

	private void populateComponentEntries(List/*<ComponentEntryHandle>*/ handles) throws TeamRepositoryException {
		componentEntries = new HashMap();
		// Fetches in slices of 2048: for 3000 handles the slices are 0 to 2048 and 2048 to 3000,
		// with left going 3000, 952, 0.
		for (int i = 0, left = handles.size(); left > 0; ++i) {
			int from = i * 2048;
			int size = Math.min(2048, left);
			List/*<ComponentEntry>*/ fetched = rtc.fetchLatest(handles.subList(from, from + size));
			
			IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
			for (Iterator iterator = fetched.iterator(); iterator.hasNext();) {
				ComponentEntry componentEntry = (ComponentEntry) iterator.next();
				UUID uuid = componentEntry.getComponent().getItemId();
				// The filter is checked on the handle before the component is fetched, so filtered
				// components cost no fetch. A component that fails validateManagedItem is skipped
				// silently.
				if (!filter.matches(componentEntry.getComponent())) continue;
				IComponent comp = (IComponent) rtc.fetchLatest(componentEntry.getComponent());
				if (!validator.validateManagedItem((IManagedItem) comp)) continue;
				// The time dependency is recorded only for entries that are kept.
				rtc.addChangeHistoryTimeDependency(componentEntry);
				// Keyed by component item id; a later entry for the same component replaces an
				// earlier one.
				componentEntries.put(uuid, componentEntry);
			}
			left -= size;
		}
	}
	
	/**
	 * Returns the map's live key set view.
	 */
	public Set<UUID> getComponentIds() {
		return componentEntries.keySet();
	}
	
	public Workspace getWorkspace() {
		return workspace;
	}

	public void addChangeHistoryTimeDependency(UUID componentId) throws TeamRepositoryException {
		ComponentEntry ce = getComponentEntry(componentId);
		rtc.addChangeHistoryTimeDependency(ce);
	}
	
	public ComponentEntry getComponentEntry(UUID componentId) {
		return (ComponentEntry) componentEntries.get(componentId);
	}

	/**
	 * The id should be one present in the map; the descriptor is built from that entry and this
	 * context.
	 */
	public IComponentData getChangeHistoryDescriptor(UUID componentId) throws TeamRepositoryException {
		ComponentEntry entry = getComponentEntry(componentId);
		return new LocalComponentData(entry, rtc);
	}

	public boolean isReplacedBasis(UUID componentId, BaselineHandle localBasisHandle, List/*<ChangeSetHandle>*/ outgoingChangeSets, List/*<ChangeSetHandle>*/ outgoingAfterBasis) throws TeamRepositoryException {
		ComponentEntry entry = getComponentEntry(componentId);
		return ChangeHistoryUtils.isReplacedBasis(entry, localBasisHandle, outgoingChangeSets, outgoingAfterBasis, rtc);
	}

	public BaselineHandle getBasisForComponent(UUID componentId) {
		ComponentEntry entry = getComponentEntry(componentId);
		// The entry's basis is returned as a BaselineHandle by cast.
		return (BaselineHandle) entry.getBasis();
	}

	public void dispose() {
	}

}
