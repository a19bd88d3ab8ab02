package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.AcceptQueueFlags;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LineDelimiterHandlingEnum;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

/**
 * Service for change management functionality in the source control
 * management component.
 */
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

	public WorkspaceUpdateReportResult createCurrentPatch(final IWorkspaceHandle workspace, final IComponentHandle component, final ICurrentPatchInput input, final int flags, final WorkspaceRefreshParameter currentstate,
			final ISynchronizationTimes[] synctimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null"));
		}
		if (input == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("input must not be null"));
		}
		// An empty change list is rejected before the transaction so that no write transaction is
		// opened for a no-op. Null elements are rejected too, but elements are not checked for
		// duplicates.
		if (input.getChanges().size() == 0) {
			throw new TeamRepositoryException(new IllegalArgumentException("at least one versionableStateChanges must be provided"));
		}
		for (Iterator iterator = input.getChanges().iterator(); iterator .hasNext();) {
			final IVersionableChangeInput vsc = (IVersionableChangeInput) iterator.next();
			if (vsc == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("versionableStateChanges array must not contain null elements"));
			}
		}
		// Runs as a write transaction (first argument false) with defaultValidator. The report is
		// rebuilt after save so that it reflects the persisted workspace state.
		final Object finalResult = runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				final WorkspaceUpdateReportResult result= internal.createCurrentPatch(workspace, component, input, flags, currentstate, synctimes, monitorHandle);				
				return getUpdateReportAfterSave(result, workspace, false);
			}}, defaultValidator, monitor);
		// The trace key differs from the method name; log searches for this call should use
		// "applyAsCurrentPatch".
		traceServiceResult("applyAsCurrentPatch", finalResult); //$NON-NLS-1$
		return (WorkspaceUpdateReportResult)finalResult;
	}
	
	public ICurrentPatch[] getCurrentPatches(final IWorkspaceHandle workspace, final IComponentHandle[] components, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
		}
		if (components == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("components must not be null"));
		}
		// Caps the request at 2048 components. The check runs before the per-element null scan, so
		// an oversized array is rejected without being walked.
		if (components.length > 2048) {
			String msg = "Component array cannot exceed %s elements."; //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
		}
		for (IComponentHandle handle: components) {
			if (handle == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("components array must not contain null elements"));
			}
		}
		// Read-only transaction (first argument true) with no validator, since nothing is saved.
		final ICurrentPatch[] finalResult= runInTransaction(true, new IScmRunnable<ICurrentPatch[]>() {
			public ICurrentPatch[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {			
				return internal.getCurrentPatches(workspace, components, monitorHandle);
			}}, monitor);
		traceServiceResult("getCurrentPatches", finalResult); //$NON-NLS-1$
		return finalResult;
	}	
	
	public WorkspaceUpdateReportResult applyCurrentPatchOperations(final IWorkspaceHandle workspace, final IComponentHandle component, final ICurrentPatchOperationDescriptor[] operations, final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null"));
		}
		if (operations == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("operations must not be null"));
		}
		// An empty operations array is rejected, matching the non-empty rule for
		// createCurrentPatch input.
		if (operations.length == 0) {
			throw new TeamRepositoryException(new IllegalArgumentException("at least one operation must be provided"));
		}
		for (ICurrentPatchOperationDescriptor op: operations) {
			if (op == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("operations array must not contain null elements"));
			}
		}
		final Object finalResult = runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				final WorkspaceUpdateReportResult result= internal.applyCurrentPatchOperations(workspace, component, operations, currentState, syncTimes, monitorHandle);				
				return getUpdateReportAfterSave(result, workspace, false);
			}}, defaultValidator, monitor);
		traceServiceResult("applyCurrentPatchOperations", finalResult); //$NON-NLS-1$
		return (WorkspaceUpdateReportResult)finalResult;
	}	
	
	public WorkspaceUpdateReportResult abortCurrentPatches(final IWorkspaceHandle workspace, final IComponentHandle[] components, int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
		}
		if (components == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("components must not be null"));
		}
		if (components.length > 2048) {
			String msg = "Component array cannot exceed %s elements."; //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
		}
		// Flags are validated before the null-element scan. Because of this order, an invalid flag
		// value is reported even if the array also holds nulls.
		if (!AcceptQueueFlags.isValidForAbort(flags)) {
			throw new TeamRepositoryException(new IllegalArgumentException("Invalid porting flags: " + flags)); //$NON-NLS-1$
		}
		for (IComponentHandle handle: components) {
			if (handle == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("components array must not contain null elements"));
			}
		}
		final Object finalResult= runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {			
				// The caller's currentState and syncTimes are not passed on; null is passed for
				// both, so the inner call works without refresh or synchronization input.
				final WorkspaceUpdateReportResult result = internal.abortCurrentPatches(workspace, components, flags, null, null, monitorHandle);
				return getUpdateReportAfterSave(result, workspace, false);
			}}, defaultValidator, monitor);
		traceServiceResult("abortCurrentPatches", finalResult); //$NON-NLS-1$
		return (WorkspaceUpdateReportResult)finalResult;
	}

	public WorkspaceUpdateReportResult processAcceptQueue(final IWorkspaceHandle  workspace, final IComponentHandle component, final int flags, 
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); //$NON-NLS-1$
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); //$NON-NLS-1$
		}
		
		// Uses the process-specific flag check; abort uses a different rule set, so a flag value
		// valid for one may be rejected by the other.
		if (!AcceptQueueFlags.isValidForProcess(flags)) {
			throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("Invalid flags for pending change sets processing: {0}", flags)));
		}
		
		// Unlike completeCurrentPatch, no ownership or stream check is done here; any such rule is
		// left to the inner service.
		final Object finalResult= runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				final WorkspaceUpdateReportResult result= internal.processAcceptQueue(workspace, component, flags, currentState, syncTimes, monitorHandle);
				return getUpdateReportAfterSave(result, workspace, false);
			}}, defaultValidator, monitor);
		traceServiceResult("processAcceptQueue", finalResult); //$NON-NLS-1$		
		return (WorkspaceUpdateReportResult)finalResult;
	}
	
	@Override
	public WorkspaceItemListResult completeCurrentPatch(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final int flags, WorkspaceRefreshParameter currentState,
			ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Runs before any argument check, so an invalid transaction state is reported even when
		// the arguments are also bad.
		checkValidTransaction(5);
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (componentHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Sync times, the stream check and the ownership-or-admin check all run before the
		// transaction. A stream, or a workspace owned by someone else without admin rights, is
		// rejected without starting any write.
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.10")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		
		final WorkspaceItemListResult finalResult = (WorkspaceItemListResult) runInTransaction(false, new IScmRunnable<Object>() {			
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				final WorkspaceItemListResult result= internal.completeCurrentPatch(workspaceHandle, componentHandle, flags, currentState, syncTimes, monitor);
				// Wraps the result so current item state is resolved after the transaction saves,
				// rather than returned as the raw inner result.
				return new ItemListCurrentsResultAfterSave(result);
			}}, monitor);

		traceServiceResult("completeCurrentPatch", finalResult); //$NON-NLS-1$
		return finalResult;
	}


	@Override
	public WorkspaceItemListResult removeChangeSetLinks(final IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Same validity check as completeCurrentPatch, done before the argument checks. An empty
		// array passes and is handed to the inner service.
		checkValidTransaction(5);
		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (IChangeSetHandle changeSet : changeSets) {
			if (changeSet == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}		
		checkSyncTimes(syncTimes);
		final WorkspaceItemListResult finalResult = (WorkspaceItemListResult) runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				final WorkspaceItemListResult result = internal.removeChangeSetLinks(changeSets, syncTimes, monitor);
				return new ItemListCurrentsResultAfterSave(result);
			}}, monitor);
		
		traceServiceResult("removeChangeSetLinks", finalResult); //$NON-NLS-1$
		return finalResult;
	}

	@Override
	public IChangeSetSourcesPage fetchAcceptQueue(final IPageDescriptor pageDescriptor, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (pageDescriptor == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("page descriptor must not be null"));
		}
	    // Only PageDescriptorImpl is accepted. Any other IPageDescriptor implementation fails with
	    // a ClassCastException, not a TeamRepositoryException.
	    final PageDescriptorImpl pageDescriptorImpl= (PageDescriptorImpl)pageDescriptor; 
		if (pageDescriptorImpl.getWorkspace() == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("page descriptor's workspace must not be null"));
		}
		if (pageDescriptorImpl.getComponent() == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("page descriptor's component must not be null"));
		}
		
		final IChangeSetSourcesPage finalResult= runInTransaction(true, new IScmRunnable<IChangeSetSourcesPage>() {
			public IChangeSetSourcesPage run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				// The outer monitor is passed here, not the monitorHandle given by the
				// transaction; the two remove/reorder/add methods below do the same.
				return internal.fetchAcceptQueue(pageDescriptor, monitor);
			}}, monitor);
		traceServiceResult("fetchAcceptQueue", finalResult); //$NON-NLS-1$		
		return finalResult;	
	}

	public WorkspaceOperationResult removeAcceptQueueEntries(final IWorkspaceHandle workspace, final IComponentHandle component, final UUID[] itemIds, final WorkspaceRefreshParameter currentState, 
			                                                 final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); 
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); 
		}
		// Only the array itself is checked; null elements and an empty array are passed through
		// unchanged.
		if (itemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("item id must not be null")); 
		}
		return (WorkspaceOperationResult) runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
			    return internal.removeAcceptQueueEntries(workspace, component, itemIds, currentState, syncTimes, monitor);
			}}, monitor);
	}

	public WorkspaceOperationResult reorderAcceptQueueEntries(final IWorkspaceHandle workspace, final IComponentHandle component, final UUID[] sourceIds, final UUID targetId, final WorkspaceRefreshParameter currentState, 
			final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); 
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); 
		}
		if (sourceIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("source list must not be null")); 
		}
		for (int i=0; i < sourceIds.length; i++) {
			if (sourceIds[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("source list must not contain a null element")); 
			}
		}
		
		// Duplicates are rejected, not silently collapsed, so the inner reorder sees each source
		// exactly once. The target must not be one of the moved sources. A null targetId passes
		// this check because the set never holds null.
		Set<UUID> sourceSet= new HashSet<UUID>();
		for (int i=0; i < sourceIds.length; i++) {
			if (sourceSet.contains(sourceIds[i])) {
				throw new TeamRepositoryException(new IllegalArgumentException("Duplicate id in source list: " + sourceIds[i])); 
			}
			sourceSet.add(sourceIds[i]);
		}
		if (sourceSet.contains(targetId)) {
			throw new TeamRepositoryException(new IllegalArgumentException("Source list must not contain target id")); 		
		}
		return (WorkspaceOperationResult) runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
			    return internal.reorderAcceptQueueEntries(workspace, component, sourceIds, targetId, currentState, syncTimes, monitor);
			}}, monitor);
	}

	public WorkspaceOperationResult addChangeSetsToAcceptQueueAfter(final IWorkspaceHandle workspace, final IComponentHandle component, final IChangeSetHandle[] changeSets, final UUID targetId, final int flags,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); 
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); 
		}
		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("source list must not be null")); 
		}
		for (int i=0; i < changeSets.length; i++) {
			if (changeSets[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("source list must not contain a null element")); 
			}
		}
		
		// Duplicates are detected by change set item id, not by handle identity, so two distinct
		// handles for the same change set are rejected. The error message prints the handle, not
		// the id.
		Set<UUID> sourceSet= new HashSet<UUID>();
		for (int i=0; i < changeSets.length; i++) {
			if (sourceSet.contains(changeSets[i].getItemId())) {
				throw new TeamRepositoryException(new IllegalArgumentException("Duplicate id in source list: " + changeSets[i])); 
			}
			sourceSet.add(changeSets[i].getItemId());
		}
		// A null targetId is allowed here, unlike the explicit check style in reorder; its meaning
		// is left to the inner service.
		if (targetId != null && sourceSet.contains(targetId)) {
			throw new TeamRepositoryException(new IllegalArgumentException("Source list must not contain target id")); 		
		}
		return (WorkspaceOperationResult) runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
			    return internal.addChangeSetsToAcceptQueueAfter(workspace, component, changeSets, targetId, flags, currentState, syncTimes, monitor);
			}}, monitor);
	}

	/**
	 * Walks component, then its owner record, then the owning process area's project
	 * configuration. Components whose owner is not a process area handle fall through to UNDEFINED
	 * without reading any configuration.
	 */
	private LineDelimiterHandlingEnum getProjectLineDelimiterHandling(IComponentHandle component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Component comp = (Component) getRepositoryItemServiceForScm().fetchItem(component, IRepositoryItemService.COMPLETE);
		ComponentOwner componentOwner = (ComponentOwner) getRepositoryItemServiceForScm().fetchItem(getComponentOwnerRecord(comp), IRepositoryItemService.COMPLETE);
		if(componentOwner.getOwner() instanceof IProcessAreaHandle) {
			IProcessArea processArea = (IProcessArea)getRepositoryItemServiceForScm().fetchItem(componentOwner.getOwner(), IRepositoryItemService.COMPLETE);
			IServerProcess serverProcess = ((IProcessServerService)getService(IProcessServerService.class)).getServerProcess(processArea);
			IProcessConfigurationData configData = serverProcess.getProjectConfigurationData("com.ibm.team.scm.service.projectLineDelimiterHandling");
			LineDelimiterHandlingEnum handling = LineDelimiterHandlingEnum.UNDEFINED;
			// A missing configuration block leaves the result UNDEFINED. If several matching
			// elements are present, the last one read wins.
			if(configData != null) {
				for(IProcessConfigurationElement configurationElement : configData.getElements()) {
					if("projectLineDelimiterHandling".equals(configurationElement.getName())) {
						String systemLineDelimiterHandling = configurationElement.getAttribute("projectLineDelimiterHandlingValue");
						handling = LineDelimiterHandlingEnum.getLineDelimiterHandling(systemLineDelimiterHandling);
						// FORCE_NONE from the project configuration is reported as UNDEFINED, so
						// callers never receive FORCE_NONE from this method.
						if(handling == LineDelimiterHandlingEnum.FORCE_NONE) {
							handling = LineDelimiterHandlingEnum.UNDEFINED;
						}
					}
				}
			}
			return handling;
		}
		return LineDelimiterHandlingEnum.UNDEFINED;
	}
}
