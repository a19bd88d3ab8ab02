package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceDeliveryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.IVItem;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUItem;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VChange;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService
{

	private static final IVState[] EMPTY_VSTATE_ARRAY = new IVState[0];
	
	private final ScmTransactionContext rtc;

	private static final IExceptionFactory OUTSTANDING_CONFLICTS_FTY;
	private static final IExceptionFactory INTRODUCES_CONFLICTS_FTY;

	
	/**
	 * Retrieve the change sets for the given handles, optionally checking
	 * that they all belong to the same component.
	 * 
	 * @throws TeamRepositoryException
	 */
	public static List<ChangeSet> internalRetrieveChangeSets(Collection<IChangeSetHandle> changeSetHandles, boolean validateComponent, ScmTransactionContext rtc) throws TeamRepositoryException
	{
		List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetHandles.size());
		Component component = null;
		int i = 0;
		for (Iterator it = changeSetHandles.iterator(); it.hasNext();)
		{
			ChangeSet changeSet = (ChangeSet) rtc.fetchLatest((IChangeSetHandle) it.next());
			if (validateComponent)
			{
				Component csComponent = rtc.fetchLatest(changeSet.getComponent());
				// The counter marks the first change set, so component is never null by the time
				// it is compared.
				if (i == 0)
				{
					component = csComponent;
				}
				else
				{
					if (!component.sameItemId(csComponent))
					{
						// The message names the mismatching component first and the reference
						// component second.
						throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(
								Messages.getString("ScmServiceInternal.8"), new Object[] { //$NON-NLS-1$
										ComponentUtils.nameTag(csComponent, rtc), ComponentUtils.nameTag(component, rtc)
								}), changeSet);
					}
				}
			}
			changeSets.add(changeSet);
			i++;
		}
		return changeSets;
	}
	
	/**
	 * A null change set handle is allowed and gives a change with no change set item. Merge states
	 * keep their order.
	 */
	public static IVChange convertChange(IChangeSetHandle changeSet, Change change)
	{
		IVItem uuChangeSet = null;
		if (changeSet != null)
		{
			uuChangeSet = new UUItem(changeSet.getItemId());
		}
		IVItem uuItem = new UUItem(change.getItem().getItemId());
		IVState uuBefore = new UUState(change.getBefore());
		IVState[] uuMerges;
		if (!change.getMerges().isEmpty())
		{
			uuMerges = new UUState[change.getMerges().size()];
			int i = 0;
			for (Iterator mergesIterator = change.getMerges().iterator(); mergesIterator.hasNext();)
			{
				UUID m = ((MergeState)mergesIterator.next()).getState();
				uuMerges[i] = new UUState(m);
				i++;
			}
		}
		else
		{
			// The shared empty array is used when there are no merges.
			uuMerges = EMPTY_VSTATE_ARRAY;
		}
		IVState uuAfter = new UUState(change.getAfter());
		return VChange.create(uuChangeSet, uuItem, uuBefore, uuMerges, uuAfter);
	}

	/**
	 * Retrieve the active change sets of the given change history.
	 * 
	 * @throws TeamRepositoryException
	 */
	public static ChangeSet[] internalRetrieveActiveChangeSets(ChangeHistory history, ScmTransactionContext rtc) 
                throws TeamRepositoryException
	{
		int activeCount = history.getActiveCount();
		List changeHistoryEntries = history.getRecentEntries();
		int total = changeHistoryEntries.size();
		List activeChangeSets = new ArrayList(activeCount);
		// The active entries are the last activeCount entries of the recent list. For example,
		// with 10 recent entries and 3 active, indices 7, 8 and 9 are read. activeCount must not
		// exceed the list size.
		int start = total - activeCount;
		for (int i = 0; i < activeCount; i++)
		{
			ChangeHistoryEntry entry = (ChangeHistoryEntry) changeHistoryEntries.get(start + i);
			ChangeSetHandle changeSetHandle = (ChangeSetHandle) entry.getChangeSet();
			ChangeSet changeSet = (ChangeSet) rtc.fetchLatest(changeSetHandle);
			activeChangeSets.add(changeSet);
		}
		return (ChangeSet[])activeChangeSets.toArray(new ChangeSet[activeChangeSets.size()]);
	}

	/**
	 * Retrieve the active change sets for this HistoryGraphNode
	 *
	 * @throws TeamRepositoryException
	 */
	public static ChangeSet[] internalRetrieveActiveChangeSets(String hgnHash, ScmTransactionContext rtc)
	    throws TeamRepositoryException
	{
		final List<ChangeSet> activeChangeSets = new ArrayList<ChangeSet>();

		Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(hgnHash);
		try
		{
			// Nodes are read until the first one without an active change set, so the result holds
			// only the unbroken run of active nodes from the start of the iteration.
			while (iterator.hasNext(5))
			{
				final HistoryGraphNode node = iterator.next(5);

				if (!node.containsActiveChangeSet())
				{
                    // if node does not contain active cs then no active parents
					break;
				}
				activeChangeSets.add(rtc.fetchLatest(node.getChangeSetHandle()));
			}
		}
		finally
		{
			// Closed in finally so the iterator is released even when a fetch throws.
			iterator.close();
		}

		return activeChangeSets.toArray(new ChangeSet[activeChangeSets.size()]);
	}
	
	public IChangeSetHandle[] activeChangeSets(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException 
	{
		validateSyncTimes(syncTimes);
		
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(workspaceHandle);

		final List<IChangeSetHandle> activeHandles = new ArrayList<IChangeSetHandle>();

		WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true, rtc,
                                       new WorkspaceUtils.IVisitComponentEntry() {
											public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException
											{
												// Components the caller cannot read are skipped
												// without error, and the visit goes on to the next
												// entry.
												if (! validator.validateManagedItem(component))
													return true;
			
		                                        // The time dependency is registered before the
		                                        // entry's history graph node is read.
		                                        rtc.addChangeHistoryTimeDependency(wce);
		
												List<IChangeSetHandle> moreActiveHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode());
												activeHandles.addAll(moreActiveHandles);
		
												return true;
											}
										});

		IChangeSetHandle[] activeHandlesArray = (activeHandles.toArray(new IChangeSetHandle[activeHandles.size()]));

		return activeHandlesArray;
	}
	
	
	/* 
	 * Returns the active change sets of each readable component in the workspace.
	 */
	public ComponentChangeSetsPair[] activeChangeSetsByComponent(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException
	{
		validateSyncTimes(syncTimes);
		
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(workspaceHandle);

		final List<ComponentChangeSetsPair> pairs = new ArrayList<ComponentChangeSetsPair>();

		WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true, rtc,
                                       new WorkspaceUtils.IVisitComponentEntry() {
											public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException
											{
												// An unreadable component yields no pair at all, not
												// a pair with an empty change set list.
												if (! validator.validateManagedItem(component))
													return true;
			
		                                        rtc.addChangeHistoryTimeDependency(wce);

		                                        ComponentChangeSetsPair pair = ScmDtoFactory.eINSTANCE.createComponentChangeSetsPair();
												pair.setComponent(wce.getComponent());
		
												pair.getChangeSets().addAll(HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode()));
												
												pairs.add(pair);
												
												return true;
											}
										});

		ComponentChangeSetsPair[] pairArray = (pairs.toArray(new ComponentChangeSetsPair[pairs.size()]));
		return pairArray;
	}
	
	
	
	public IObjectsResponse deliverCombined(final IWorkspaceHandle sourceWorkspaceHandle, RemoteRepoDescriptor remoteDescriptorForSource, final IWorkspaceHandle targetWorkspaceHandle, final IBaselineHandle[] baselineHandles, final IChangeSetHandle[] outgoingChangeSetHandles, WorkspaceRefreshParameter currentState, WorkspaceRefreshParameter targetState, ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException
	{
        // The locks are taken before any workspace state is read. The source workspace is locked
        // only for a local deliver; with a remote descriptor, only the target is locked.
        List<IComponentHandle> components = lockComponentsForChangesetsBaselines(targetWorkspaceHandle, (remoteDescriptorForSource == null ? sourceWorkspaceHandle : null), true, outgoingChangeSetHandles,
				baselineHandles);
		WorkspaceRefreshParameter parm = null;
		// A refresh parameter for the source exists only for a local source workspace. The refresh
		// near the end depends on the same condition.
		if ((remoteDescriptorForSource == null) && (sourceWorkspaceHandle != null))
		{
			parm = AbstractScmService.initializeRefreshParameter(sourceWorkspaceHandle, currentState, components, false, rtc);
		}
		WorkspaceRefreshParameter targetParm = AbstractScmService.initializeRefreshParameter(targetWorkspaceHandle, targetState, components, false, rtc);

		validateSyncTimes(syncTimes);
		rtc.checkCancelled(monitor);

		// collect the outgoing change sets that are still active
		final List<ChangeSet> changeSetsToClose = new ArrayList<ChangeSet>();
		// Active outgoing change sets are collected to be closed as part of the deliver. A
		// distributed deliver fails on the first active one instead.
		for (int i=0; i<outgoingChangeSetHandles.length; i++)
		{
			IChangeSetHandle handle = outgoingChangeSetHandles[i];
			ChangeSet changeSet = rtc.fetchLatest(handle);
			if (changeSet.isActive())
			{
				if (remoteDescriptorForSource != null)
					throw new TeamRepositoryException(new IllegalArgumentException("Distributed deliver cannot close change sets")); //$NON-NLS-1$
	            
	            changeSetsToClose.add(changeSet);
			}
		}

		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

		AcceptImpl.SourceWorkspace source = null;
		if (sourceWorkspaceHandle != null)
		{
			Workspace sourceWorkspace = WorkspaceUtils.retrieve(sourceWorkspaceHandle, rtc);
			validator.checkReadAccess(sourceWorkspace);
			source = new AcceptImpl.SourceWorkspace(sourceWorkspace, changeSetsToClose, (remoteDescriptorForSource != null));
		}
		
		// Read access to the target is checked only for the components taken from the locked
		// change sets and baselines.
		validator.checkReadAccess(targetWorkspaceHandle, components.toArray(new IComponentHandle[components.size()]));

		
        // Any unresolved conflict in one of these components of the source workspace stops the
        // deliver before anything is accepted.
        if (sourceWorkspaceHandle != null)
		{
			// forbid any outstanding conflicts in the source workspace
			Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(sourceWorkspaceHandle, components, rtc);
			for (Iterator it = entries.iterator(); it.hasNext();)
			{
				ComponentEntry e = (ComponentEntry) it.next();
				
				rtc.addChangeHistoryTimeDependency(e);

				if (!e.getConflicts().isEmpty())
				{
					throw OUTSTANDING_CONFLICTS_FTY.createException(NLS.bind(Messages.getString("ScmServiceInternal.9"), //$NON-NLS-1$
							ComponentUtils.nameTag(e.getComponent(), rtc)), e.getComponent());
				}
			}
		}


		Workspace targetWorkspace = rtc.fetchLatest(targetWorkspaceHandle);
		
		@SuppressWarnings("unchecked")
		List<Baseline> baselines = rtc.fetchLatest(Arrays.asList(baselineHandles));
		
        Baseline[] baselineArray = baselines.toArray(new Baseline[baselines.size()]);
		
        DeliverCombinedOperationDescriptor descriptor = ScmDtoFactory.eINSTANCE.createDeliverCombinedOperationDescriptor();
		if (sourceWorkspaceHandle != null)
		{
			descriptor.setWorkspace(sourceWorkspaceHandle);
		}
        // The accept runs against the latest target workspace, with baselines in the same order as
        // baselineHandles.
        AcceptImpl.CombinedAcceptResult acceptResult =
            AcceptImpl.acceptCombined(targetWorkspace, 0, source, AcceptImpl.createBaselineOrGraphNodes(baselineArray),
                               outgoingChangeSetHandles, descriptor, rtc, monitor);
        
		// reject the deliver if it introduces conflicts in the target
		if (acceptResult.updateReport.hasErrors())
		{
			ItemConflictReport c = (ItemConflictReport) acceptResult.updateReport.conflicts().iterator().next();
			IComponentHandle component = c.getComponent();
			ConfigurationHandle targetConfigurationHandle = rtc.getConfigForComponentEntry(targetWorkspace, component);
			String path = ConfigurationUtils.getPathOrNull(targetConfigurationHandle, c.getItem(), rtc);
			String componentNameTag = ComponentUtils.nameTag(component, rtc);
			String message = (path == null) ? NLS.bind(Messages.getString("ScmServiceInternal.27"), componentNameTag) //$NON-NLS-1$
					: NLS.bind(Messages.getString("ScmServiceInternal.10"), path, new Object[] { componentNameTag }); //$NON-NLS-1$
			IItemInfoData info = IItemInfoData.FACTORY.create(targetWorkspaceHandle, component, c.getItem(), path);
			throw INTRODUCES_CONFLICTS_FTY.createException(message, info);
		}

		WorkspaceDeliveryResult result = ScmDtoFactory.eINSTANCE.createWorkspaceDeliveryResult();
		// The operation configuration info is returned only when a local source refresh parameter
		// carries one.
		if ((parm != null) && (parm.getOpConfigInfo() != null))
		{
			result.setOpConfigInfo((IOperationConfigurationInfo) rtc.fetchLatest((IManagedItemHandle) parm.getOpConfigInfo()));
		}
        
        // The result carries the latest state of every outgoing change set, including the ones
        // closed by this deliver.
        result.getItems().addAll(rtc.fetchLatest(Arrays.asList(outgoingChangeSetHandles)));
		
		IObjectsResponse response = ProcessCommon.createObjectsResponse();
		response.setClientObjects(new Object[] { result });

		if ((remoteDescriptorForSource == null) && (sourceWorkspaceHandle != null))
		{
			result.setRefreshResult(WorkspaceUtils.refresh(sourceWorkspaceHandle, parm, components, true, rtc));
		}
		result.setTargetRefreshResult(WorkspaceUtils.refresh(targetWorkspaceHandle, targetParm, components, true, rtc));

		// At most one set of locks to release is passed back, even when more are pending.
		List<WorkspaceLocks> locksToRelease = rtc.getLocksToRelease();
		if (!locksToRelease.isEmpty())
			result.setLocksToRelease(locksToRelease.iterator().next());

		response.setOperationReport(acceptResult.forDeliver_opReport);
	
        // Listeners are notified last, after the result and refresh data have been built.
        ScmChangeEventUtils.notifyPostDeliver(rtc, outgoingChangeSetHandles, baselineHandles, targetWorkspaceHandle);
        
		return response;
	}

	public WorkspaceItemListResult createBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String baselineName, String comment, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
                                                  IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// Check if this component has subcomponents
		if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, componentHandle, rtc))
			return createBaselineHierarchy(workspaceHandle, componentHandle, baselineName, comment, currentState, syncTimes, monitor);
		
		// lock the component in the workspace
		List<IComponentHandle> components = Collections.singletonList(componentHandle);
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, (Collection<IComponentHandle>) components);
		// Only this component is locked in this workspace, and it is locked before the refresh
		// parameter captures the current state.
		rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, null);

		WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
		toLock = null;
		
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);
		
		validateSyncTimes(syncTimes);

		// This collects the change sets closed while creating the baseline. They follow the new
		// baseline in the result items.
		List<IChangeSet> closed = new ArrayList<IChangeSet>();

		Baseline newBaseline = BaselineUtils.createBaseline(workspaceHandle, componentHandle, baselineName, comment, true, false, closed, rtc);
		
		WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		result.getItems().add(newBaseline);
		result.getItems().addAll(closed);
		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		
		return result;
	}

	private WorkspaceItemListResult createBaselineHierarchy(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String baselineName, String comment, WorkspaceRefreshParameter currentState,
                                                            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// Keyed by item id, so each component that receives a baseline appears once.
		Map<UUID, IComponentHandle> componentsForBaselines = new HashMap<UUID, IComponentHandle>();
		
		// lock the whole workspace
		Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
		// A null component collection locks the whole workspace, since the hierarchy may reach
		// components other than the one given.
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, null);
		rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked);

		// A null component list makes the refresh parameter cover the whole workspace.
		WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, null, false, rtc);
		toLock = null;
			
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);
		
		validateSyncTimes(syncTimes);
		
		List<IChangeSet> closed = new ArrayList<IChangeSet>();
		
		// The top baseline comes first in the result items, followed by the closed change sets.
		Baseline topBaseline = BaselineUtils.createBaselineHierarchy(workspaceHandle, componentHandle, baselineName, comment, currentState, monitor, closed, HistoricEntry.OperationKind.CREATE_BASELINE, rtc, componentsForBaselines);		
		WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		result.getItems().add(topBaseline);
		result.getItems().addAll(closed);
		
		
		List<IComponentHandle> baselineComponentsList = new ArrayList<IComponentHandle>();
		baselineComponentsList.addAll(componentsForBaselines.values());
		
		// Only the components that received baselines in the hierarchy are refreshed.
		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, baselineComponentsList, true, rtc));
		
		return result;
		
	}
	
}
