package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.HierarchicalComponentsChangeNotPermittedException;
import com.ibm.team.scm.common.HierarchicalComponentsDisabledException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSourcesPage;
import com.ibm.team.scm.common.internal.dto2.CustomAttributeList;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.patch.ProcessAcceptQueueOperation;
import com.ibm.team.scm.service.internal.patch.RemoveChangeSetLinksOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.AcceptQueueServiceHelper;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import com.ibm.team.scm.service.internal.validation.HistoryValidator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Server-side implementation of the SCM service interfaces. Most methods hand their work to a
 * helper or operation object, built on the shared transaction context held in rtc.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService
{

    // We need the STC instance for many operations.
    private final ScmTransactionContext rtc;

    /* (non-Javadoc)
     * @see com.ibm.team.scm.common.IScmService#removeChangeSetLinks(com.ibm.team.scm.common.IChangeSetHandle[], com.ibm.team.scm.common.dto.ISynchronizationTimes[], com.ibm.team.scm.common.IRepositoryProgressMonitorHandle)
     */
    public WorkspaceItemListResult removeChangeSetLinks(IChangeSetHandle[] changeSets,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        RemoveChangeSetLinksOperation op = new RemoveChangeSetLinksOperation(rtc, changeSets);
        return (WorkspaceItemListResult) op.run(monitor);

    }

    public WorkspaceUpdateReportResult processAcceptQueue(IWorkspaceHandle workspaceHandle,
            IComponentHandle component,
            int flags,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        ProcessAcceptQueueOperation op = new ProcessAcceptQueueOperation(rtc, workspaceHandle, component, flags, currentState, syncTimes);
        return (WorkspaceUpdateReportResult)op.run(monitor);
    }

    /**
     * Returns one page of a component's accept queue. The descriptor is changed in place and sent
     * back inside the page, so the client must pass the returned descriptor on the next call.
     */
    public IChangeSetSourcesPage fetchAcceptQueue(IPageDescriptor pageDescriptor,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        // We must be able to detect changes to the component's pending change sets list since the last fetch.
        // Capture the sync time at the beginning of the fetch operation and check if we have matching sync times
        // for each subsequent fetch request.  If we don't, the list has changed and we must throw a StaleDataException.
        // When StaleDataException is thrown, the client should start at the beginning again with a
        // new IPageDescriptor.
        PageDescriptorImpl pageDescriptorImpl = (PageDescriptorImpl)pageDescriptor;
        IWorkspaceHandle workspace = pageDescriptorImpl.getWorkspace();
        IComponentHandle component = pageDescriptorImpl.getComponent();
        // The component's current accept-queue state is read on every call, so a stale descriptor
        // can be caught on any page, not only the first.
        long currentSyncTime = getComponentEntry(workspace, component, monitor).getAcceptQueueState();

        // A stored sync time of zero marks a descriptor that has never been used. Any other stored
        // value must match the current state exactly, or the whole paging run has to restart.
        if (pageDescriptorImpl.getSyncTime() == 0) {
            // First call to API, record the sync time
            pageDescriptorImpl.setSyncTime(currentSyncTime);
        } else if (pageDescriptorImpl.getSyncTime() != currentSyncTime) {
            // Pending ports list has changed since the last fetch
            throw new StaleDataException("The pending change sets list for the component has changed since the last fetch.  Perform a fetch with a new IPageDescriptor.");
        }

        AcceptQueueHelper helper = new AcceptQueueHelper(rtc);
        AcceptQueueHelper.PendingPortFetchResult fetchResult = helper.fetchPendingPorts(workspace.getItemId(),
                component.getItemId(),
                pageDescriptorImpl.getStartIndex(), pageDescriptorImpl.getMaxPageSize());

        List<IChangeSetSource> pendingPorts = fetchResult.getSources();
        ChangeSetSourcesPage result = ScmDto2Factory.eINSTANCE.createChangeSetSourcesPage();
        result.getChangeSetSources().addAll(pendingPorts);
        // The start index moves forward by the number of sources actually returned. For example, a
        // start of 0 and a page of 50 results sets the next start to 50. When fewer than the
        // maximum come back, the index still points just past the last one.
        pageDescriptorImpl.setStartIndex(pageDescriptorImpl.getStartIndex() + pendingPorts.size());

        // If isSetTotalSize() returns false, then we haven't set the total size so set it now.
        if (!pageDescriptorImpl.isSetTotalSize()) {
            pageDescriptorImpl.setTotalSize(fetchResult.getTotalSize());
        }

        result.setPageDescriptor(pageDescriptorImpl);

        return result;
    }

    public WorkspaceOperationResult removeAcceptQueueEntries(IWorkspaceHandle workspace,
            IComponentHandle component,
            UUID[] itemIds,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState, syncTimes);

        // The component is locked before any queue rows change, so the delete and the state update
        // below happen under the same lock.
        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        serviceHelper.getDatabaseHelper().deletePendingPorts(workspace.getItemId(), component.getItemId(), itemIds);
        // The delta is the number of ids asked for, not the number of rows deleted. For example,
        // three ids give -3 even if some were not queued.
        serviceHelper.updateComponentState(itemIds.length * -1);
        return serviceHelper.getWorkspaceOperationResult();
    }

    public WorkspaceOperationResult reorderAcceptQueueEntries(IWorkspaceHandle workspace,
            IComponentHandle component,
            UUID[] sourceIds,
            UUID targetId,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState, syncTimes);

        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        serviceHelper.getDatabaseHelper().movePendingPorts(workspace.getItemId(), component.getItemId(), sourceIds, targetId);
        // Moving entries leaves the queue size unchanged, so the delta is 0. The state update
        // still runs after the move.
        serviceHelper.updateComponentState(0);

        return serviceHelper.getWorkspaceOperationResult();
    }

    public WorkspaceOperationResult addChangeSetsToAcceptQueueAfter(IWorkspaceHandle workspace,
            IComponentHandle component,
            IChangeSetHandle[] changeSets,
            UUID targetId,
            int flags,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState, syncTimes);

        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        UUID[] uuids = new UUID[changeSets.length];
        for (int i = 0; i < changeSets.length; i++)
        {
            uuids[i] = changeSets[i].getItemId();
        }
        // The count returned here is used as the delta, so it can differ from the number of change
        // sets passed in.
        int count = serviceHelper.getDatabaseHelper().addPendingPortsAfter(workspace.getItemId(), component.getItemId(), uuids, targetId, 1);
        serviceHelper.updateComponentState(count);

        return serviceHelper.getWorkspaceOperationResult();
    }

    public LineDelimiterHandling getLineDelimiterHandling(IComponentHandle component,
            IRepositoryProgressMonitorHandle monitor) {
        // Always throws. This service does not provide line-delimiter handling.
        throw new UnsupportedOperationException();
    }

    public String validateChangeSet(IChangeSet cs, IComponent component, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException {
        // Cancellation is checked only here. The validator gets a fresh NullProgressMonitor, so
        // nothing reports progress to the caller's monitor during validation.
        rtc.checkCancelled(monitor);
        return HistoryValidator.validateChangeSet(cs, component, new STCItemProvider(rtc), new NullProgressMonitor());
    }

    public String validateModifiedChangesets(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        StringBuilder errors = new StringBuilder();
        // Errors build up in the buffer. An empty string means no errors were appended.
        HistoryValidator.validateModifiedChangesets(errors, new STCItemProvider(rtc));
        return errors.toString();
    }

    public String validateWorkspace(IWorkspaceHandle workspace,
            String owner,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        return HistoryValidator.validateWorkspace(this, new STCItemProvider(rtc), workspace, owner, new NullProgressMonitor());
    }

    public String validateHistory(IWorkspaceHandle workspace,
            String owner,
            IComponent component,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        return HistoryValidator.validateWorkspace(this, new STCItemProvider(rtc), workspace, component, owner, new NullProgressMonitor());
    }

    @Override
    public IVersionableHandle determineVersionableState(IVersionableHandle versionable, IVersionableIdentifier id,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);

        UUID state = rtc.getState(versionable.getItemId(), id.getShortVersionId(),
                VersionableIdentifierUtil.getRepositoryId(id));

        // Returns null, rather than throwing, when no state matches the short version id.
        return state == null ? null : (IVersionableHandle)versionable.getItemType().createItemHandle(versionable.getItemId(), state);

    }

    @Override
    public IVersionableHandle[] determineVersionableStates(IVersionableHandle versionable,
            String expression, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);

        IItemType itemType = versionable.getItemType();
        UUID itemId = versionable.getItemId();
        UUID[] states = rtc.getStates(itemId, expression);
        // One handle is built per state id returned, in the same order, all with the item id and
        // type of the given handle.
        IVersionableHandle[] versionables = new IVersionableHandle[states.length];
        for (int i = 0; i < versionables.length; i++) {
            versionables[i] = (IVersionableHandle)itemType.createItemHandle(itemId, states[i]);
        }
        return versionables;
    }

    @Override
    public IVersionableIdentifier[] getVersionableIdentifiers(IVersionableHandle[] states,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);

        // Every entry must be non-null, since its state id is read directly. The identifiers come
        // back for the state ids in input order.
        UUID[] uuids = new UUID[states.length];
        for (int i = 0; i < uuids.length; i++) {
            uuids[i] = states[i].getStateId();
        }

        return rtc.getVersionableIdentifiers(uuids);
    }


    @Override
    public ICustomAttributeList[] fetchCustomAttributesForVersionable(IVersionableHandle[] handles,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);

        // Validate Arguments
        if (handles == null || handles.length < 1)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error5")); //$NON-NLS-1$

        boolean[] result = ReadAccessUtils.getFactory().getValidator(rtc).validateStates(handles);
        // If any handle fails the access check, the whole call fails. No partial result is
        // returned.
        for (int i = 0; i < result.length; i++)
        {
            if (!result[i]) throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error6"));
        }
        // Each handle must be non-null and carry a state id. Attributes are looked up by state,
        // not by item.
        for (IVersionableHandle handle : handles)
        {
            if (handle == null)
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error1")); //$NON-NLS-1$
            if (!handle.hasStateId())
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error7")); //$NON-NLS-1$
        }

        return ExtendAttributesOperationsUtil.getExtendedAttributes(handles, rtc);
    }

    @Override
    public ICustomAttributeList saveCustomAttributesForVersionable(IVersionableHandle state,
            ICustomAttributeList extAttrs,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        rtc.checkCancelled(monitor);
        ReadAccessUtils.getFactory().getValidator(rtc).validateState(state);

        // Validate Arguments
        if (state == null)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error1")); //$NON-NLS-1$
        if (extAttrs == null || extAttrs.getCustomAttributes() == null)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error2")); //$NON-NLS-1$

        // The list must be the CustomAttributeList implementation, or this cast throws
        // ClassCastException.
        CustomAttributeList extAttrDTO = (CustomAttributeList) extAttrs;

        ICustomAttribute ca = null;
        boolean isNewAttr = true;

        // If the attribute set already has a state then the attribute gets update
        // so it is critically important to check the stateId.

        UUID currentState = extAttrDTO.getStateID();
        // A DTO that carries a state id is treated as an update of an existing attribute set. A
        // null state id means a new set.
        if (currentState != null)
        {
            isNewAttr = false;
        }

        // Check if the attribute exists
        ca = rtc.getCustomAttribute((VersionableHandle) state);
        // A missing attribute set gets a default one, so the state comparison below always has a
        // non-null set to check.
        if (ca == null)
        {
            // Attribute does not exist
            // Create Default Attribute
            ca = rtc.createCustomAttribute((VersionableHandle) state);

            if (ca == null)
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error3")); //$NON-NLS-1$
        }

        // For an update, the DTO's state must equal the server's current state. Otherwise the DTO
        // was built from an older version, and the save is rejected without writing anything.
        if (isNewAttr == false)
        {
            // The Attribute Set has a State therefore check if the currennt
            // state and the DTO state are the same.
            if (!ca.getStateId().equals(currentState))
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error4")); //$NON-NLS-1$

        }

        // Allow Exceptions to bubble back to client.
        ExtendAttributesOperationsUtil.setCustomAttributes(state, extAttrDTO.getCustomAttributes(), rtc);

        // Retrieve from the server to ensure the returned value matches the value on the server.
        return fetchCustomAttributesForVersionable(new IVersionableHandle[] {state}, monitor)[0];
    }

    @Override
    public IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace,
            IComponentHandle[] parentComponents,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException
    {
        // A null array is passed on as null, not as an empty list.
        return SubcomponentUtils.getComponentHierarchy(workspace, parentComponents==null ? null : Arrays.asList(parentComponents), rtc, repoMonitor);
    }

    @Override
    public IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace,
            IComponentHandle parentComponent,
            IComponentHandle[] subcomponentsToAdd,
            IComponentHandle[] subcomponentsToRemove,
            IChangeSetHandle changeSet,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException
    {
        // The feature check applies only when adding. Removals go ahead even when hierarchical
        // components are disabled.
        if (subcomponentsToAdd != null && subcomponentsToAdd.length > 0) {
            assertHierarchicalComponentsEnabled();
        }
        // Sync times are validated before the refresh parameter is taken or any data changes.
        validateSync(syncTimes, rtc);

        // The refresh parameter is captured before the update, so the later refresh reports the
        // changes this call makes to the parent component.
        WorkspaceRefreshParameter deltaParameter = AbstractScmService.initializeRefreshParameter(workspace, currentState, Collections.singletonList(parentComponent), false, rtc);

        // Both arrays reach Arrays.asList here, so both must be non-null. Pass empty arrays when
        // there is nothing to add or remove.
        IComponentHierarchyUpdateResult result = SubcomponentUtils.updateSubcomponentData(workspace, parentComponent,
                Arrays.asList(subcomponentsToAdd),
                Arrays.asList(subcomponentsToRemove),
                changeSet, rtc, repoMonitor);

        // The refresh runs after the subcomponent update and is attached to the result, so the
        // caller gets the new hierarchy data and the workspace delta together.
        WorkspaceRefreshResult refreshResult = WorkspaceUtils.refresh(workspace, deltaParameter, Collections.singletonList(parentComponent), true, rtc);
        ((ComponentHierarchyUpdateResult)result).setRefreshResult(refreshResult);
        return result;
    }

    @Override
    public IBaselineHierarchyResult getBaselineHierarchy(IBaselineHandle baselineHandle,
        IRepositoryProgressMonitorHandle repoMonitor)
        throws TeamRepositoryException {
        IBaselineHierarchyResult baselineHierarchy = BaselineUtils.getBaselineHierarchy(rtc, baselineHandle, repoMonitor);
        return baselineHierarchy;
    }

    @Override
    public INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle seedStream,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Always throws. New workspace configuration data is not produced by this service.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor) {
        return rtc.service(IInternalScmService.class).isHierarchicalComponentsEnabled();
    }

    private void assertHierarchicalComponentsEnabled() throws HierarchicalComponentsDisabledException {
        // A null monitor is passed here, and isHierarchicalComponentsEnabled ignores its monitor.
        if (!isHierarchicalComponentsEnabled(null)) {
            throw new HierarchicalComponentsDisabledException(Messages.getString("ScmServiceInternal.HierarchicalComponentsDisabled")); //$NON-NLS-1$
        }
    }

    /**
     * Throws when any of the given versionables is the subcomponent data file of the component.
     * That file may change only through the subcomponent operations.
     */
    private void assertNoHierarchicalComponentsChange(IWorkspaceHandle workspaceHandle,
            IComponentHandle componentHandle,
            List<? extends IVersionableHandle> toCheck)
            throws TeamRepositoryException
    {
        if (SubcomponentUtils.hasSubcomponentFile(workspaceHandle, componentHandle, toCheck, rtc)) {
            throw new HierarchicalComponentsChangeNotPermittedException(Messages.getString("ScmServiceInternal.DontModifyHierarchicalDataFileDirectly")); //$NON-NLS-1$
        }
    }



}
