package com.ibm.team.scm.service.internal;
import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CompareBaselineConfigsOperation;
import com.ibm.team.scm.service.internal.operations.GetMergedBaselineHistoryOperation;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetLinkUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService  {
    
	private final ScmTransactionContext rtc;

    private static final IBaselineHandle[] EMPTY_BASELINES = new IBaselineHandle[0];

    @Override
    public HistoricBasis[] getComponentHistory(IWorkspaceHandle workspace,
            IComponentHandle component, long start, long max, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace,component);

        if (max > 512L)
            max = 512L;
        start += 1; // start index is exclusive

        List<HistoricEntry> history = new ArrayList<HistoricEntry>();
        List<String> graphNodeIds = new ArrayList<String>();
        Merger.ScmIterator<HistoricEntry> historicEntryIterator = rtc.getScmMediator().getHistoricBasisIterator(workspace.getItemId(), component.getItemId(),
                start, IScmDataMediator.Direction.ASCENDING, true);
        boolean includeFinalOp = false;
        try {
            int iterationMax = (int)max;
            while (iterationMax > 0 && historicEntryIterator.hasNext(iterationMax)) {
                HistoricEntry he = historicEntryIterator.next(iterationMax--);
                history.add(he);
                graphNodeIds.add(he.getGraphNodeId());
            }
            includeFinalOp = iterationMax > 0 && !historicEntryIterator.hasNext(1);
        }
        finally {historicEntryIterator.close();}

        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
        if (ce != null) {
            graphNodeIds.add(ce.getHistoryGraphNode());
        }
        long latestRemovedIdx = -1;
        if (ce == null) {
            Merger.ScmIterator<HistoricEntry> removedComponentsIterator = rtc.getScmMediator().getRemovedComponentsIterator(workspace.getItemId());
            try {
                while (removedComponentsIterator.hasNext(1)) {
                    HistoricEntry he = removedComponentsIterator.next(1);
                    if (component.getItemId().equals(he.getComponentId())) {
                        latestRemovedIdx = he.getIndex();
                        break;
                    }
                }
            }
            finally {removedComponentsIterator.close();}
        }

        HashMap<String, HistoryGraphNode> graphMap = new HashMap<String, HistoryGraphNode>();
        List<HistoryGraphNode> graphNodes = rtc.fetchHistoryGraphNode(graphNodeIds);
        for (HistoryGraphNode n : graphNodes) {
            if (n != null)
                graphMap.put(n.getHashIdentifier(), n);
        }

        List<HistoricBasis> result = new ArrayList<HistoricBasis>();
        for (HistoricEntry entry : history) {
            boolean removed = entry.getOperation().equals(HistoricEntry.OperationKind.REMOVE_COMPONENT);
            IBaselineHandle baseline = removed ? null : (IBaselineHandle)IBaseline.ITEM_TYPE.createItemHandle(entry.getBasisId(), null);
            UUID itemId = removed ? UUID.valueOf("_g7eGEJZ8EeKb2qEq7KiRlw                    ") : graphMap.get(entry.getGraphNodeId()).getId();
            HistoricBasis hb = ScmFactory.eINSTANCE.createHistoricBasis();
            hb.setItemId(itemId);
            hb.setWorkspace(workspace);
            hb.setComponent(component);
            hb.setBasis(baseline);
            hb.setDeliveredBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(entry.getContributorId(), null));
            hb.setDeliveryDate(new Timestamp(entry.getDate()));
            hb.setIndex(entry.getIndex());
            hb.setReplace(entry.getOperation().equals(HistoricEntry.OperationKind.REPLACE_COMPONENT));
            hb.setLatestRemoved(removed && (entry.getIndex() == latestRemovedIdx));
            result.add(hb);
        }
        if (ce != null && HistoricEntry.isBasisOperation(ce.getLastOperation()) && includeFinalOp) {
            HistoricEntry.OperationKind kind = HistoricEntry.toKind(ce.getLastOperation());
            boolean removed = kind.equals(HistoricEntry.OperationKind.REMOVE_COMPONENT);
            IBaselineHandle baseline = removed ? null : ce.getBasis();
            UUID itemId = removed ? UUID.valueOf("_g7eGEJZ8EeKb2qEq7KiRlw                    ") : graphMap.get(ce.getHistoryGraphNode()).getId();
            HistoricBasis hb = ScmFactory.eINSTANCE.createHistoricBasis();
            hb.setItemId(itemId);
            hb.setWorkspace(workspace);
            hb.setComponent(component);
            hb.setBasis(baseline);
            hb.setDeliveredBy(ce.getDeliveredBy());
            hb.setDeliveryDate(ce.getDeliveryDate());
            hb.setIndex(ce.getHistoricEntryIndex());
            hb.setReplace(kind.equals(HistoricEntry.OperationKind.REPLACE_COMPONENT));
            hb.setLatestRemoved(removed);
            result.add(hb);
        }
        return result.toArray(new HistoricBasis[result.size()]);
    }

    @Override
    public BaselinesInHistoryResult getBaselinesInHistory(ServiceHistoryProvider historyProvider, int max, 
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        if (max > 512)
            max = 512;
        BaselinesInHistoryResult result = ScmDtoFactory.eINSTANCE.createBaselinesInHistoryResult();
        result.setFinished(true);
        List<BaselineHandle> baselinesResult = new ArrayList<BaselineHandle>();
        List<String> graphNodeIds = new ArrayList<String>(512);
        UUID initialBaseline = null;
        if( ((HistoryProvider)historyProvider).getBaseline() != null) {
            initialBaseline = ((HistoryProvider)historyProvider).getBaseline().getItemId();
        }
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(HistoryGraphUtil.getGraphNodeId(historyProvider, rtc));
        try {
            while(iterator.hasNext(2048)) {
                HistoryGraphNode node = iterator.next(2048);
                if (initialBaseline != null) {
                    List<BaselineHandle> baselines = HistoryGraphUtil.findBaselinesOfGraphNode(node.getHashIdentifier(), rtc);
                    boolean foundInitial = false;
                    for (int i = 0; i< baselines.size(); i++) {
                        BaselineHandle b = baselines.get(i);
                        if (!foundInitial) {
                            foundInitial = b.getItemId().equals(initialBaseline);
                        }
                        else {
                            baselinesResult.add(b);
                            if (baselinesResult.size() == max) {
                                result.setFinished(i + 1 == baselines.size() && !iterator.hasNext(2048));
                                break;
                            }
                        }
                    }
                    initialBaseline = null;//we are finished with the initial baseline
                    if (baselinesResult.size() == max) {
                        break;
                    }
                }
                else {
                    graphNodeIds.add(node.getHashIdentifier());
                    if (iterator.hasNext(2048) && graphNodeIds.size() != 512) {
                        continue;
                    }
                    
                    Map<String, List<BaselineHandle>> baselines = HistoryGraphUtil.findBaselinesOfGraphNodes(graphNodeIds, rtc);
                    for (int i = 0; i< graphNodeIds.size(); i++) {
                        List<BaselineHandle> b = baselines.get(graphNodeIds.get(i));
                        if (b != null) {
                            if (baselinesResult.size() + b.size() >= max) {
                                List<BaselineHandle> toReturn = b.subList(0, max - baselinesResult.size());
                                baselinesResult.addAll(toReturn);
                                int numRemaining = b.size() - toReturn.size();
                                boolean haveMore = iterator.hasNext(2048) || i + 1 < graphNodeIds.size();
                                result.setFinished(!haveMore && numRemaining == 0);
                                break;
                            }
                            baselinesResult.addAll(b);
                        }
                    }
                    graphNodeIds.clear();
                }
            }
        }
        finally {iterator.close();}
        
        result.getBaselines().addAll(baselinesResult);
        return result;
    }

    @Override
	public MergedBaselineResult getMergedBaselineHistory(IWorkspaceHandle workspace, IComponentHandle component,
			MergedBaselinePositionMarker position, int max, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	validateSyncTimes(syncTimes);
    	
    	return getMergedBaselineHist(workspace, component, position, max, monitor);
    }
    
    private MergedBaselineResult getMergedBaselineHist(IWorkspaceHandle workspace, IComponentHandle component, 
																			MergedBaselinePositionMarker position, int max, IRepositoryProgressMonitorHandle monitor) 
			throws TeamRepositoryException, StaleDataException {
    	GetMergedBaselineHistoryOperation operation = new GetMergedBaselineHistoryOperation(workspace, component, 
				position, max, rtc);
    	MergedBaselineResult result = (MergedBaselineResult) operation.run(monitor);
    	return result;
	}
    @Override
    public IChangeSetLinkSummary[] getChangeSetLinkSummaries(IChangeSetHandle[] changeSets,ISynchronizationTimes[] syncTimes,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        
        // Ensure that the caller has read access to the change sets before returning their links
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(changeSets);
        
        return ChangeSetLinkUtils.getLinkSummaries(rtc, changeSets);
    }

    @Override
    public CreateLinksResult createLinks(String linkTypeId, IWorkspaceHandle workspace, IChangeSetHandle changeSet,
            String[] resourceUris, String[] comments, String[] extraInfos, String[] contentTypes, boolean doBacklink,
            boolean force, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Ensure that the caller has read access to the change set before adding links to it
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(new IChangeSetHandle[] { changeSet });
        
        CreateLinksResult result = ScmDtoFactory.eINSTANCE.createCreateLinksResult();
        ILink[] links = ChangeSetLinkUtils.createLinks(rtc, linkTypeId, workspace, changeSet, resourceUris, comments, extraInfos, contentTypes);
        result.getLinksAdded().addAll(Arrays.asList(links));
        result.setBacklinksAdded(false);        
        return result;
    }

    @Override
    public void deleteLinks(ILink[] links, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        ChangeSetLinkUtils.deleteLinks(rtc, links);
    }

    @Override
    public IUpdateReport compareBaselineConfigurations(IBaselineHandle[] sourceBaselines,
            IBaselineHandle[] targetBaselines, 
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(sourceBaselines);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(targetBaselines);
        
        ScmServiceOperation op = new CompareBaselineConfigsOperation(sourceBaselines, targetBaselines, rtc);
        return (IUpdateReport) op.run(monitor);
    }

    @Override
    public WorkspaceRefreshResult[] refreshWorkspaces(WorkspaceRefreshParameter[] parameterArray, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        WorkspaceRefreshResult[] result = new WorkspaceRefreshResult[parameterArray.length];
        for (int i = 0; i < parameterArray.length; i++) {
            try {
                // Ensure the caller has read access to the workspace before refreshing it
                ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(parameterArray[i].getWorkspace());
                WorkspaceRefreshResult refresh = WorkspaceUtils.refresh(parameterArray[i].getWorkspace(), parameterArray[i], null, true, rtc);
                result[i] = refresh;
            } catch (ItemNotFoundException inf) {
                Object data = inf.getData();
                if (!(data instanceof IItemHandle && parameterArray[i].getWorkspace().sameItemId((IItemHandle)data)))
                    throw new ScmAtomicityException(inf);
                else
                    // We can forward the original exception when the workspace itself is not available. 
                    throw (inf);
            }
            rtc.checkCancelled(monitor);
        }
        return result;
    }

    public static List<IComponentHandle> lockComponentsForChangeSetsAndSuspendedSetIfNecessary(ScmTransactionContext rtc,
            IWorkspaceHandle ws, boolean lockActiveChangeSets, IChangeSetHandle... changeSets) throws TeamRepositoryException {
        List<IChangeSetHandle> items = Arrays.asList(changeSets);
        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        List<IChangeSetHandle> activeToLock = new ArrayList<IChangeSetHandle>();
        boolean lockSuspended = false;
        Set<UUID> csIds = ConfigUtil.getItemIds(Arrays.asList(changeSets));
        Set<UUID> suspendedChangeSets = SuspendUtils.getSuspendedChangeSets(rtc.getLoggedInContributor(), rtc).keySet();
        if (csIds.removeAll(suspendedChangeSets)) {
            // some of the change sets are in the suspended set, so it has to be locked too
            lockSuspended = true;
        }
        for (int left = items.size(), i = 0; left > 0; i++) {
            int from = i* 2048;
            int size = Math.min(2048, left);
            List<Item> fetched = rtc.fetchLatest(items.subList(from, from+size));
            for (Item item : fetched) {
                if (item instanceof IChangeSetHandle) {
                    IChangeSet c = (IChangeSet) item;
                    if (lockActiveChangeSets && c.isActive()) {
                        activeToLock.add(c);
                    }
                    components.put(c.getComponent().getItemId(), c.getComponent());
                }
                else {
                    IBaseline b = (IBaseline) item;
                    components.put(b.getComponent().getItemId(), b.getComponent());
                }
            }
            left -= size;
        }
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        if (ws != null) {
            toLock.put(ws, components.values());
        }
        rtc.lock(null, toLock, null, activeToLock.isEmpty() ? null : activeToLock, null, null,
                lockSuspended ? Collections.singletonList(rtc.getLoggedInContributor()) : Collections.EMPTY_LIST);
        for (IItemHandle h : items) {
            rtc.removeFromCache(h);
        }
        return new ArrayList<IComponentHandle>(components.values());
    }
    private List<IComponentHandle> lockComponentsForChangeSetsAndSuspendedSet(IWorkspaceHandle ws, IChangeSetHandle[] changeSets, boolean lockActiveChangeSets)
            throws TeamRepositoryException {
        List<IChangeSetHandle> items = Arrays.asList(changeSets);
        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        List<IChangeSetHandle> activeToLock = new ArrayList<IChangeSetHandle>();
        for (int left = items.size(), i = 0; left > 0; i++) {
            int from = i* 2048;
            int size = Math.min(2048, left);
            List<Item> fetched = rtc.fetchLatest(items.subList(from, from+size));
            for (Item item : fetched) {
                if (item instanceof IChangeSetHandle) {
                    IChangeSet c = (IChangeSet) item;
                    if (lockActiveChangeSets && c.isActive()) {
                        activeToLock.add(c);
                    }
                    components.put(c.getComponent().getItemId(), c.getComponent());
                }
                else {
                    IBaseline b = (IBaseline) item;
                    components.put(b.getComponent().getItemId(), b.getComponent());
                }
            }
            left -= size;
        }
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        if (ws != null) {
            toLock.put(ws, components.values());
        }
        // the suspended set of the logged in contributor is always locked here
        rtc.lock(null, toLock, null, activeToLock.isEmpty() ? null : activeToLock, null, null,
                Collections.singletonList(rtc.getLoggedInContributor()));
        for (IItemHandle h : items) {
            rtc.removeFromCache(h);
        }
        return new ArrayList<IComponentHandle>(components.values());
    }

    private List<IComponentHandle> lockComponentsForChangesets(IWorkspaceHandle ws, boolean lockActiveChangeSets,
    		IChangeSetHandle... changeSets) throws TeamRepositoryException {
    	return lockComponentsForChangesetsBaselines(ws, null, lockActiveChangeSets, changeSets, EMPTY_BASELINES);
    }
    
    private List<IComponentHandle> lockComponentsForChangesetsAndBaselines(IWorkspaceHandle ws, boolean lockActiveChangeSets,
    		IChangeSetHandle[] changeSets, IBaselineHandle... baselines) throws TeamRepositoryException {
    	return lockComponentsForChangesetsBaselines(ws, null, lockActiveChangeSets, changeSets, baselines);
    }

    private List<IComponentHandle> lockComponentsForChangesetsBaselines(IWorkspaceHandle ws, IWorkspaceHandle optionalSourceWorkspace, 
    		boolean lockActiveChangeSets, IChangeSetHandle[] changeSets, IBaselineHandle... baselines) throws TeamRepositoryException {
    	return lockComponentsForChangesetsBaselines(rtc, ws, optionalSourceWorkspace, lockActiveChangeSets, changeSets, baselines);
    }
}
