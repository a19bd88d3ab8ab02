package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.scm.common.CompletedChangeSetException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.query.BaseBaselineSetQueryModel;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.DetermineAncestorHintsOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * Server-side SCM service: each method checks sync times and read access, then edits working
 * copies through the transaction context held in rtc.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

    private final ScmTransactionContext rtc;

    /**
     * Locks the workspace, changes its description on a working copy of the latest state and
     * returns that copy.
     */
    @Override
    public IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String desiredDescription,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // The lock comes before the read check and fetchLatest, so the copy is built from the
        // newest stored state and no other transaction can change the workspace in between.
        rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);

        validateSyncTimes(syncTimes);

        Workspace copy = (Workspace)rtc.getWorkingCopy(rtc.fetchLatest(workspace));
        copy.setDescription(desiredDescription);

        // Only streams raise an attribute-change event; a plain workspace changes silently.
        if (copy.isStream()) {
            ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.DESCRIPTION_PROPERTY, null);
        }
        return copy;
    }

    /**
     * Always fails, whatever the arguments; owner changes are not served by this method.
     */
    public IWorkspace setWorkspaceOwner(IWorkspaceHandle workspace, IAuditableHandle desiredOwner,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		throw new TeamRepositoryException(new IllegalStateException("This should never be called."));
    }

    /**
     * Returns null, not an error, when the component is not in the workspace.
     */
    @Override
	public IChangeSetHandle getCurrentChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);

		ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
		if (entry == null) {
			return null;
		}
		// Ties the result to the entry's change history time, so a later change to that history is
		// seen as a conflict with this read.
		rtc.addChangeHistoryTimeDependency(entry);

		return entry.getCurrentChangeSet();
	}

    /**
     * Makes an active change set the current one for its component in the workspace, then
     * refreshes the client state for the locked components.
     */
    @Override
    public WorkspaceRefreshResult setCurrentChangeSet(IWorkspaceHandle workspaceHandle, IChangeSetHandle changeSetHandle, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

    	if(workspaceHandle == null || changeSetHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}

        // Locks first so the refresh parameter and every read below see a stable component list.
        List<IComponentHandle> components = lockComponentsForChangesets(workspaceHandle,false,changeSetHandle);

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components,false, rtc);

		validateSyncTimes(syncTimes);

		IComponentHandle component = rtc.fetchLatest((changeSetHandle)).getComponent();
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, component);

		String historyGraphNode = WorkspaceUtils.getHistoryGraphNode(workspaceHandle, component, rtc);
		// A change set that is not active in this workspace's history graph node cannot become
		// current, even if it exists.
		if (!ItemUtil.itemInCollection(changeSetHandle, rtc.activeChangeSetHandles(historyGraphNode))) {
			throw new CompletedChangeSetException(Messages.getString("ScmServiceInternal.13")); //$NON-NLS-1$
		}

		ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
		// throwNotInWorkspaceException is expected to throw; the return only keeps the compiler
		// satisfied.
		if(e == null) {
			ComponentUtils.throwNotInWorkspaceException(component,rtc);
			return null;
		}
		rtc.addChangeHistoryTimeDependency(e);
		e = (ComponentEntry) rtc.getWorkingCopy(e, HistoricEntry.OperationKind.SET_CURRENT);

		// Moving the change history state forward marks the entry as changed, so the refresh and
		// other clients treat the current-set switch as a new history state.
		e.setChangeHistoryState(ScmTransactionContext.getNextTime(e.getChangeHistoryState()));

		// Set the new current changeset
		e.setCurrentChangeSet(changeSetHandle);

		// Passing true asks the refresh to report the change just made against the state the
		// caller supplied.
		return WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);

    }

    /**
     * Clears the current change set of one component. Here the workspace and component are locked
     * before the read check, and only that component is refreshed.
     */
    @Override
    public WorkspaceRefreshResult unsetCurrentChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

    	if(workspaceHandle == null || componentHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}

        List<IComponentHandle> components = Collections.singletonList(componentHandle);

        // Only the workspace/component pair is locked, not the whole workspace.
        rtc.lock(Collections.EMPTY_LIST ,Collections.singletonMap(workspaceHandle, components), null,Collections.EMPTY_LIST, null, null);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components,false, rtc);

		validateSyncTimes(syncTimes);

		// Set most recent change history state
		ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
		if (e == null) {
			ComponentUtils.throwNotInWorkspaceException(componentHandle,rtc);
		}
		rtc.addChangeHistoryTimeDependency(e);
		e = (ComponentEntry) rtc.getWorkingCopy(e, HistoricEntry.OperationKind.UNSET_CURRENT);
		// The current set is cleared before the state moves forward, the reverse of
		// setCurrentChangeSet. Both edits go to the same working copy, so the order does not
		// change the result.
		e.setCurrentChangeSet(null);
		e.setChangeHistoryState(ScmTransactionContext.getNextTime(e.getChangeHistoryState()));

		return WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);
    }

    @Override
    public IBaselineSet addBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

    	if(workspaceHandle == null || baselineSet == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}

        validateSyncTimes(syncTimes);

        BaselineSet copy = BaselineUtils.addBaselineSet(workspaceHandle, baselineSet, rtc);

        return copy;
    }

    /**
     * Lists handles of baseline sets whose owner is the given workspace.
     */
    @Override
    public IBaselineSetHandle[] getBaselineSets(IWorkspaceHandle handle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(handle);

        BaseBaselineSetQueryModel.BaselineSetQueryModel m = BaseBaselineSetQueryModel.BaselineSetQueryModel.ROOT;
        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
        // The workspace item id is bound to this argument when the query runs below.
        q.filter(m.owner().itemId()._eq(q.newUUIDArg()));

        // FIXME limit the number of results and decide what to do if this limit is exceeded
        q.setResultLimit(2048);

        List<IBaselineSetHandle> items = QueryUtils.queryItemHandles(rtc, q, new Object[]{handle.getItemId()});
        // An empty result can mean either a workspace with no sets or a missing workspace. The
        // retrieve call raises the not-found error in the second case.
        if (items.size() == 0) {
            WorkspaceUtils.retrieve(handle, rtc); // just checking that this workspace exists
        }
        return items.toArray(new IBaselineSetHandle[items.size()]);
    }

    @Override
    public void removeBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);

        validateSyncTimes(syncTimes);

        IWorkspace workspace = null;

        try {
            workspace = (IWorkspace) rtc.fetchLatest(workspaceHandle);
        } catch (ItemNotFoundException e) {
            // Do nothing; the baseline set is removed even if the workspace cannot be found
        }

        // The baseline set is fetched before deletion so the stream notification can still carry
        // its state.
        IBaselineSet bs = (IBaselineSet) rtc.fetchLatest(baselineSet);
        // If the workspace was not found it stays null here, so no event is sent but the delete
        // still runs.
        if (workspace != null && workspace.isStream()) {
            ScmChangeEventUtils.notifyPostRemoveBaselineSet(rtc, workspace, bs);
        }
        rtc.delete(baselineSet);

    }

    @Override
    public IVersionable fetchState(IVersionableHandle itemStateHandle, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        return rtc.service(IScmItemService.class).fetchState(itemStateHandle, properties);
    }

    @Override
    public IVersionable[] fetchStates(IVersionableHandle[] itemStateHandles, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        return rtc.service(IScmItemService.class).fetchStates(itemStateHandles, properties);
    }

    /**
     * Gets the states of the given items in a specified configuration.
     *
     * @param configProvider The configuration to fetch state(s) from.
     * @param versionableItemHandles The list of handles of the items to fetch.
     * @param properties The properties to fetch.
     * @return An array of items, each representing the state of the given handle in the configuration.
     */
    @Override
    public IVersionable[] configurationFetch(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles, String[] properties,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);

        // sync times were already validated above
        return retrieveItemsFromConfig(configHandle, versionableItemHandles, properties, null);
    }

    /**
     * Runs one fetch per configuration provider. toFetch[i] belongs to configProviders[i], so
     * toFetch must be at least as long as configProviders.
     */
    @Override
    public ComponentizedFetchResult[] configurationBatchFetch(ServiceConfigurationProvider[] configProviders, ComponentizedFetchParameter[] toFetch, String[] properties,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        ComponentizedFetchResult[] result = new ComponentizedFetchResult[configProviders.length];

        for (int i = 0; i < configProviders.length; i++) {

            ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProviders[i]);

            ComponentizedFetchParameter parm = toFetch[i];
            Versionable[] items = retrieveItemsFromConfig(configHandle, (IVersionableHandle[]) parm.getHandles().toArray(new IVersionableHandle[parm.getHandles().size()]), properties, syncTimes);
            ComponentizedFetchResult r = ScmDtoFactory.eINSTANCE.createComponentizedFetchResult();
            // States and item ids are added in pairs, so index n of one list matches index n of
            // the other.
            for (Versionable v : items) {
                r.getStates().add(v);
                r.getItemIds().add(v.getItemId());
            }
            result[i] = r;
        }
        return result;
    }

    /**
     * Returns one report of the root folder's direct children for each component in the workspace.
     */
    @Override
    public ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        // Keyed by component id, so one component yields one report, however often it is visited.
        Map<UUID,ConfigurationHandle> componentIdToConfigurationMap = new HashMap<UUID, ConfigurationHandle>();

        WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, false, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            @Override
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
                // Records the configuration time of each entry, so a later change to any
                // component's configuration is seen against this read.
                rtc.addConfigurationTimeDependency(wce);
                componentIdToConfigurationMap.put(wce.getComponent().getItemId(), rtc.getConfigForComponentEntry(wce));
                return true;
            }
        });

        int size = componentIdToConfigurationMap.size();
        ComponentizedFolderEntryReport[] result = new ComponentizedFolderEntryReport[size];

        int i = 0;
        // Reports come out in HashMap order, not in the workspace's component order.
        for (Map.Entry<UUID,ConfigurationHandle> entry : componentIdToConfigurationMap.entrySet()) {

            ComponentizedFolderEntryReport perComp = ScmDtoFactory.eINSTANCE.createComponentizedFolderEntryReport();

            perComp.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));

            ConfigurationHandle configHandle = entry.getValue();
            IFolderHandle root = getRootFolderFromConfig(configHandle);
            // One root folder goes in, so the single report is at index 0.
            FolderEntryReport folderEntryReport = internalBasicChildEntries(configHandle, Collections.singletonList(root))[0];

            perComp.setReport(folderEntryReport);

            result[i++] = perComp;
        }

        return result;

    }

    @Override
    public IFolder configurationRootFolder(ServiceConfigurationProvider configProvider, String[] properties, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        IFolderHandle pickList = configurationRootFolderHandle(configProvider, null, null);

        return (IFolder)fetchState(pickList, properties, null);
    }

    @Override
    public IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);

        DetermineAncestorHintsOperation.HistoryTriple triple = DetermineAncestorHintsOperation.getHistoryTriple(rtc, configProvider);

        DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, configHandle, triple, versionableItemHandles);

        return op.run(monitor);
    }

    /**
     * Changes a change set's comment. Active change sets are locked and re-read first; completed
     * ones are edited without a lock.
     */
    @Override
    public IChangeSet setComment(IChangeSetHandle changeSetHandle, String comment, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        ChangeSet changeSet = null;
        changeSet = (ChangeSet) rtc.fetchLatest(changeSetHandle);

        // Read access is checked on the component before any lock is taken, so a caller without
        // access never holds the lock.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(rtc.fetchLatest(changeSet.getComponent()));

        // The first fetch may have come from the cache. After locking, the cached copy is dropped
        // so the edit starts from the newest stored state.
        if(changeSet.isActive()){
            // Lock the active change set
            rtc.lock(null,null, null, Collections.singleton(changeSetHandle), null, null);

            // Drop the change set from the cache and fetch it again so the latest state is modified
            rtc.removeFromCache(changeSetHandle);
            changeSet = (ChangeSet) rtc.fetchLatest(changeSetHandle);
        }

        validateSyncTimes(syncTimes);

        changeSet = (ChangeSet) rtc.getWorkingCopy(changeSet);
        changeSet.setComment(comment);

        return changeSet;
    }

    @Override
    public IBaseline setBaselineName(IBaselineHandle baselineHandle, String name, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);

        baseline = (Baseline) rtc.getWorkingCopy(baseline);
        baseline.setRealName(name);

        // Checked after the name is set, so a name that breaks the baseline's property limits
        // fails the call.
        ValidationUtils.checkPropertyConstraints(baseline);

        return baseline;
    }

    @Override
    public IBaseline setBaselineComment(IBaselineHandle baselineHandle, String comment, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);

        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);

        baseline = (Baseline) rtc.getWorkingCopy(baseline);
        baseline.setComment(comment);

        ValidationUtils.checkPropertyConstraints(baseline);

        return baseline;
    }
    @Override
    public IBaseline setBaselineCustomAttributes(IBaselineHandle baselineHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException{
        Assert.isNotNull(baselineHandle);

        validateSyncTimes(syncTimes);

        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        baseline = (Baseline)rtc.getWorkingCopy(baseline);

        // Null attrs passes null through, so the call can remove attributes without adding any.
        ExtendAttributesOperationsUtil.setBaselineCustomAttributes(baseline, attrs == null ? null : attrs.getAttributes(), attrToRemove, rtc);

        // Returns the latest fetched baseline, not the working copy edited above.
        return (IBaseline) rtc.fetchLatest(baselineHandle);
    }

    @Override
    public IBaselineSet setBaselineSetCustomAttributes(IBaselineSetHandle bsHandle, IGenericAttributes attrs, String[] attrToRemove, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException{
        Assert.isNotNull(bsHandle);

        validateSyncTimes(syncTimes);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(bsHandle);
        ExtendAttributesOperationsUtil.setBaselineSetCustomAttributes(bsHandle, attrs == null ? null : attrs.getAttributes(), attrToRemove, rtc);

        return (IBaselineSet)rtc.fetchLatest(bsHandle);
    }
}
