package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.IChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.LocalChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.RemoteChangeHistoryData;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SyncReportUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server-side SCM service. Most public methods validate the sync times first and do all fetches
 * and read checks through the transaction context.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService
{

	/**
	 * Transaction context used for every fetch, permission check and time dependency.
	 */
	private final ScmTransactionContext rtc;
	
	/**
	 * Find the selected version of the versionable given by the folder plus the segments.
	 * 
	 * @param configHandle Handle to the configuration to be used.
	 * @param folderHandle Handle for a folder.
	 * @param nameSegments An array of file system hierachy names that should be resolved
	 * from parent folder to child. For example, file names {"foo", "bar"} would refer to
	 * the item named "bar" contained in the "foo" folder.
	 * @param rtc The current calling context;
	 * @return Return a handle for the versionable with its state id set, or null if the
	 * path cannot be resolved.
	 * @throws TeamRepositoryException In case of report failure.
	 */
	private static IVersionableHandle internalBasicResolvePath(ConfigurationHandle configHandle, IFolderHandle folderHandle, String[] nameSegments, ScmTransactionContext rtc) throws TeamRepositoryException {
		IFolderHandle parentFolderHandle = folderHandle;
		int pIndex = 0;
		while (true) {
			// get state selection for all items (and children) of the given parent folder
			Map parentAndChildTable = internalRetrieveStateSelectionsForItemsAndChildren(configHandle, Collections.singletonList(parentFolderHandle), Collections.EMPTY_LIST, rtc);
			StateSelection parentSel = (StateSelection)parentAndChildTable.get(parentFolderHandle.getItemId());
			// Returns null when the folder has no selected state in this configuration, at any
			// depth of the path.
			if (parentSel == null || parentSel.getState() == null) {
				return null;
			}
			else if (pIndex == 0 && nameSegments.length == 0) {
				// An empty segment array resolves to the starting folder itself, with its selected
				// state.
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(parentFolderHandle, false);
				stateHandle.setStateId(parentSel.getState());
				return stateHandle;
			}
			String childName = nameSegments[pIndex];
			VersionableHandle childHandle = null;
			UUID childState = null;
			// find the named child in the parent's children list
			Iterator it = parentAndChildTable.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				StateSelection childSel = (StateSelection)entry.getValue();
				// The table holds the parent's own selection as well as its children's. Matching
				// on the parent id keeps the parent or unrelated entries from being taken for a
				// child of the same name.
				if (childName.equals(childSel.getName()) && parentFolderHandle.getItemId().equals(childSel.getParent())) {
					childHandle = (VersionableHandle)childSel.getItem();
					childState = childSel.getState();
					break;
				}
			}
			if (childHandle == null) {
				return null;
			} else if (pIndex == nameSegments.length - 1) {
				// the last segment must match the desired item
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(childHandle, false);
				stateHandle.setStateId(childState);
				return stateHandle;
			} else if (!childHandle.getItemType().equals(folderHandle.getItemType())) {
				// incomplete hierarchy path in the middle, all those segments must be folders
				return null;
			}
			// The cast is safe because the check above allows only the folder item type to reach
			// here.
			parentFolderHandle = (IFolderHandle)childHandle;
			++pIndex;
		}
	}

	@Override
	public IChangeHistorySyncReport compareBaselines(
			IBaselineHandle baselineHandle, IBaselineHandle otherBaselineHandle,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		Baseline baseline = validator.checkReadAccess(baselineHandle);
		Baseline otherBaseline = validator.checkReadAccess(otherBaselineHandle);
		
		// Passes null sync times, which were already validated, and no remote descriptor, so both
		// baselines are compared locally.
		return compareChangeHistories(ServiceHistoryProvider.FACTORY.create(baseline), 
				ServiceHistoryProvider.FACTORY.create(otherBaseline), null, null, null);
	}

	@Override
	public IChangeHistorySyncReport compareChangeHistories(
			ServiceHistoryProvider localHistoryProvider,
			ServiceHistoryProvider remoteHistoryProvider,
			RemoteRepoDescriptor remoteRepoDescriptor,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		ChangeHistorySyncReport report = ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
		report.setCompareFlags(0);
		
		final LocalChangeHistoryData localData; 
		final IChangeHistoryData remoteData;
		
		String localHistoryHandle = HistoryGraphUtil.getGraphNodeId(localHistoryProvider, rtc);
		localData = new LocalChangeHistoryData(localHistoryHandle, null, rtc);
		
	
		// A null descriptor means both histories live in this repository, so both are read as
		// local graph nodes.
		if(remoteRepoDescriptor == null) {
			String remoteHistoryHandle = HistoryGraphUtil.getGraphNodeId(remoteHistoryProvider, rtc);
			remoteData = new LocalChangeHistoryData(remoteHistoryHandle, null, rtc);
			
		} else {
			remoteData = new RemoteChangeHistoryData(remoteHistoryProvider, remoteRepoDescriptor, rtc);
		}
		
		try {
			ChangeHistoryComparisonResult result = ChangeHistoryUtils.findUniqueEntriesInChangeHistories(localData, remoteData, 0);
			
			ComponentHandle localComponent = 
				(ComponentHandle)localData.getComponentHandle();
			
			ComponentHandle remoteComponent = 
				(ComponentHandle)remoteData.getComponentHandle();
	
			// For one component, incoming and outgoing change sets go into a single entry.
			// Otherwise outgoing ones are filed under the local component and incoming ones under
			// the remote one.
			if(localComponent.sameItemId(remoteComponent)) {
				SyncReportUtils.appendToSyncReport(report, localComponent,
							result.getIncomingChangeSets(),
							result.getOutgoingChangeSets());
			} else {
				SyncReportUtils.appendToSyncReport(report, localComponent, 
						Collections.EMPTY_LIST, result.getOutgoingChangeSets());
				SyncReportUtils.appendToSyncReport(report, remoteComponent, 
						result.getIncomingChangeSets(), Collections.EMPTY_LIST);
			}
			// Guards against listing a component twice when both sides share it.
			if(!ItemUtil.itemInCollection(localComponent, report.getLocalComponents())) {
				report.getLocalComponents().add(localComponent);
			}
			if(!ItemUtil.itemInCollection(remoteComponent, report.getRemoteComponents())) {
				report.getRemoteComponents().add(remoteComponent);
			}
			return report;
		} finally {
			// Both data sources are disposed even when the comparison throws. The remote one is
			// disposed first.
			remoteData.dispose();
			localData.dispose();
		}
		
	}

	@Override
	public ChangeHistoryEntry[] getHistoryForVersionable(
			ServiceHistoryProvider historyProvider,
			IVersionableHandle versionableHandle, int limit, boolean examineEras,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode node = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		ChangeSet cs = rtc.fetchLatest(node.getChangeSetHandle());
		validator.checkManagedItemReadAccess(cs);
		IComponentHandle component = (IComponentHandle)cs.getComponent();
		boolean canRead[] = validator.validateVersionables(component, versionableHandle);
		// Denies access when the caller may not read the versionable in the change set's
		// component. The message carries the logged-in user's id.
		if (!canRead[0])
		{
			throw VersionablePermissionDeniedException.exceptionFor
			  (NLS.bind(Messages.getString("ScmServiceInternal.33"), rtc.getLoggedInContributor().getUserId()), //$NON-NLS-1$
			    rtc.repositoryItemService().getRepositoryRoot().getItemId(), null, component, versionableHandle);
		}
		List<ChangeHistoryEntry> results = new ArrayList<ChangeHistoryEntry>();
		Set<UUID> csIds = new HashSet<UUID>();
		// The initial capacity is capped so that a very large limit does not allocate a huge empty
		// list.
		List<ChangeSetHandle> toFetch = new ArrayList<ChangeSetHandle>(Math.min(limit, 2048));
		Merger.ScmIterator<HistoryGraphNode> it = rtc.getGraphNodesAffectingVersionableItemsIterator(node.getHashIdentifier(), new IVersionableHandle[] {versionableHandle}, true);
		try {
			// Each pass asks the iterator for at most 2048 further nodes. Remaining counts
			// distinct change sets, not nodes, so a limit of zero or less returns an empty array.
			for (int remaining = limit; remaining > 0 && it.hasNext(remaining > 2048 ? 2048 : remaining); ) {
				ChangeSetHandle changeSetHandle = it.next(1).getChangeSetHandle();
				// Several graph nodes can name the same change set. Repeats are skipped and do not
				// use up the limit.
				if (csIds.add(changeSetHandle.getItemId())) {
					toFetch.add(changeSetHandle);
					--remaining;
				}
				// Change sets are fetched in batches of 2048. For example, a limit of 5000 gives
				// two full batches inside the loop, and the last 904 are fetched after it.
				if (toFetch.size() == 2048) {
					List<ChangeSet> csets = rtc.fetchLatest(toFetch);
					toFetch.clear();
					for (ChangeSet c : csets) {
						ChangeHistoryEntry e = ScmFactory.eINSTANCE.createChangeHistoryEntry();
						e.setChangeSet((ChangeSetHandle)c.getItemHandle());
						e.setCreatedBy(c.getAuthor());
						e.setCreationDate(c.getLastUpdatedDate());
						results.add(e);
					}
				}
			}
		}
		finally {
			// The iterator is closed even if a fetch fails.
			it.close();
		}
		// Fetches the final partial batch once the iterator is closed. Without it, up to 2047
		// entries would be lost.
		if (!toFetch.isEmpty()) {
			List<ChangeSet> csets = rtc.fetchLatest(toFetch);
			toFetch.clear();
			for (ChangeSet c : csets) {
				ChangeHistoryEntry e = ScmFactory.eINSTANCE.createChangeHistoryEntry();
				e.setChangeSet((ChangeSetHandle)c.getItemHandle());
				e.setCreatedBy(c.getAuthor());
				e.setCreationDate(c.getLastUpdatedDate());
				results.add(e);
			}
		}
		return (ChangeHistoryEntry[])results.toArray(new ChangeHistoryEntry[results.size()]);			
	}

	@Override
	public IChangeHistorySyncReport compareWorkspaceToBaseline(
			IWorkspaceHandle localHandle,
			IBaselineHandle baselineHandle, 
			ISynchronizationTimes[] syncTimes, 
			IRepositoryProgressMonitorHandle monitor) 
	throws TeamRepositoryException
	{
		validateSyncTimes(syncTimes);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(localHandle);
		Baseline baseline = validator.checkReadAccess(baselineHandle);
		ComponentHandle remoteComponent = (ComponentHandle)baseline.getComponent();
		final ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(localHandle, remoteComponent, rtc);
		// The workspace is retrieved before throwing, so a failure to retrieve it is raised
		// instead of the missing-component error.
		if(e == null) {
			WorkspaceUtils.retrieve(localHandle, rtc);
			throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ScmServiceInternal.11"), ComponentUtils.nameTag(baseline.getComponent(), rtc)), baseline.getComponent()); //$NON-NLS-1$
		} else {
			// Records the component entry's history as a time dependency of this transaction.
			rtc.addChangeHistoryTimeDependency(e);
		}
		final ServiceHistoryProvider localHistory = ServiceHistoryProvider.FACTORY
		.create(e.getHistoryGraphNode());
		final ServiceHistoryProvider remoteHistory = ServiceHistoryProvider.FACTORY
		.create(baseline.getHistoryGraphNode());
		final ChangeHistorySyncReport report = (ChangeHistorySyncReport) compareChangeHistories(localHistory, remoteHistory, null, null, null);
		// The report records the workspace state and time it was compared against.
		final Workspace ws = rtc.fetchLatest(localHandle);
		rtc.addWorkspaceTimeDependency(ws);
		report.setLocal((IWorkspaceHandle) ws.getStateHandle());
		report.setLocalTime(ws.getTime());
		return report;	
	}
	
	private WorkspaceUpdateReportResult createUpdateResult(UpdateReport report) {
		WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(report);
		return result;
	}

	@Override
	public boolean isAvailable(ServiceHistoryProvider historyProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		try
		{
			// Any TeamRepositoryException while resolving the graph node means unavailable. Other
			// exceptions still propagate.
			HistoryGraphUtil.getGraphNode(historyProvider, rtc);
			return true;
		}
		catch (TeamRepositoryException e)
		{
		}
		return false;
	}

	@Override
	public IVersionableHandle historyGetPredecessorState(ServiceHistoryProvider provider, IVersionableHandle state, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(provider, rtc);
		Merger.ScmIterator<Map.Entry<HistoryGraphNode,ChangeSet>> iterator =
			rtc.getChangeSetsAffectingVersionableItemsIterator(hgn.getHashIdentifier(), new IVersionableHandle[] {state}, true, true);
		try {
			while (iterator.hasNext(1)) {
				Map.Entry<HistoryGraphNode,ChangeSet> entry = iterator.next(1);
				ChangeSet changeSet = entry.getValue();
				Change change = ConfigUtil.findChange(changeSet, state);
				if (change != null) {
					// Only a change whose after state is the given state yields a predecessor. The
					// before state of the first such change is returned.
					if (state.sameStateId(change.afterState())) {
						return (IVersionableHandle)change.beforeState();
					}
				}
			}
		}
		finally {
			if (iterator != null) {
				iterator.close();
			}
		}
		// Reached when no change set produces the given state.
		throw new ItemNotFoundException(Messages.getString("ScmServiceInternal.23"), state); //$NON-NLS-1$
	}

	@Override
	public ChangeHistoryEntry[] recentEntries(ServiceHistoryProvider historyProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		// The provider must be a HistoryProvider, or the cast fails.
		ChangeHistory history = ChangeHistoryUtils.createChangeHistory(hgn, (WorkspaceComponentPair) ((HistoryProvider)historyProvider).getWorkspaceComponentPair(), rtc);
		List entries = history.getRecentEntries();
		return (ChangeHistoryEntry[])entries.toArray(new ChangeHistoryEntry[entries.size()]);
	}

	@Override
	public ChangeHistoryHandle previousHistory(ServiceHistoryProvider historyProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		long rank = hgn.getRank();
		// Nodes ranked below 100 have no earlier era, so null is returned instead of a handle.
		if (rank < 100L) {
			return null;
		}
		// walk back over the current era to reach the previous one
		int eraSize = HistoryGraphUtil.getEraSize(rank) + 1;
		Merger.ScmIterator<HistoryGraphNode> iterator = null;
		try
		{
			iterator = rtc.getHistoryGraphNodeIterator(hgn.getHashIdentifier());
			// The era size is derived from the node's rank, so the iterator is expected to always
			// supply that many nodes.
			if (!iterator.hasNext(eraSize)) {
				throw new IllegalStateException("Should not be possible"); //$NON-NLS-1$
			}
			// The max argument shrinks on each step, so the iterator is never asked for more nodes
			// than are still needed. After the loop, hgn is the last node yielded.
			for (int i = 0; i < eraSize; ++i) {
				int max = eraSize - i;
				HistoryGraphNode next = iterator.next(max);
				hgn = next;
			}
			ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
			chh.setItemId(hgn.getId());		
			return chh;
		}
		finally{
			if(iterator != null) {
				iterator.close();
			}	
		}		
	}

	@Override
	public EraDescriptor getChangeHistoryDescriptor(ServiceHistoryProvider historyProvider, boolean requireStateHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		ChangeHistory history = ChangeHistoryUtils.createChangeHistory(hgn, (WorkspaceComponentPair) ((HistoryProvider)historyProvider).getWorkspaceComponentPair(), rtc);
		
		return createEraDescriptor(history, requireStateHandles, rtc);
	}

	private EraDescriptor createEraDescriptor(ChangeHistory history, boolean requireStateHandles, ScmTransactionContext rtc) throws TeamRepositoryException {
		List<ChangeHistoryEntry> entriesList = history.getRecentEntries();
		EraDescriptor result = ScmDtoFactory.eINSTANCE.createEraDescriptor();
		result.setPreviousEra(history.getPrevious());
		// Without state handles, the recent entries are returned exactly as the history holds
		// them.
		if (!requireStateHandles) {
			result.getRecentEntries().addAll(entriesList);	
			return result;
		}		
		final int top = entriesList.size();
		// Converts entries to change set state handles in chunks of 2048. For example, 5000
		// entries give the ranges [0,2048), [2048,4096) and [4096,5000).
		for (int i = 0; i < top; i += 2048) {
			int max = Math.min(i + 2048, top);			
			List<ChangeHistoryEntry> subList = entriesList.subList(i, max);	
			List<ChangeSetHandle> recentChangeSets =ChangeHistoryUtils.extractChangeSetHandles(subList);
			// The same change set may appear in several entries, so the lookup table must tolerate
			// duplicates.
			Map<UUID, ChangeSet> changeSets = ConfigUtil.tableForItemsTolerateDuplicates(rtc.fetchLatest(recentChangeSets));
			for (ChangeHistoryEntry e : subList) {
				// A new entry is built rather than changing e, so the entries held by the history
				// are left unchanged.
				ChangeHistoryEntry newEntry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
				IChangeSet changeSet = changeSets.get(e.getChangeSet().getItemId());
				IChangeSetHandle csHandle = (IChangeSetHandle) changeSet.getStateHandle();
				newEntry.setChangeSet(csHandle);
				newEntry.setCreatedBy(e.getCreatedBy());
				newEntry.setCreationDate(e.getCreationDate());
				result.getRecentEntries().add(newEntry);	
			}
		}			
		return result;
	}

	@Override
	public EraDescriptor[] getChangeHistoryDescriptors(ServiceHistoryProvider historyProvider, int numberOfChangeSets, boolean requireStateHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode graphNode = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		WorkspaceComponentPair pair = (WorkspaceComponentPair) ((HistoryProvider)historyProvider).getWorkspaceComponentPair();
		// With no workspace component pair, the histories are built without a component entry.
		ComponentEntry ce = null == pair ? null : 
			WorkspaceUtils.findComponentEntryForComponentInWorkspace(pair.getWorkspace(), pair.getComponent(), rtc);
	
		List<ChangeHistory> histories = ChangeHistoryUtils.createChangeHistories(graphNode, null, numberOfChangeSets, ce, rtc);
		EraDescriptor[] results = new EraDescriptor[histories.size()];
	
		// the histories are from newest to oldest, we want to order oldest to newest
		int idx = histories.size() - 1;
		for(ChangeHistory history : histories) {
			// Fills the array from the end. For example, three histories land at indexes 2, 1, 0,
			// so the oldest comes first.
			results[idx--] = createEraDescriptor(history, requireStateHandles, rtc);
		}
		return results;
	}
}
