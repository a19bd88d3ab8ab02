package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.NewWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.process.StreamPropertyChange;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @see IScmService
 */
public class ScmService extends AbstractScmService implements IScmService,
		IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

	@Override
	public WorkspaceRefreshResult createStream(
			final IProcessAreaHandle scopeHandle, final String streamName,
			final String description,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (scopeHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (streamName == null || streamName.equals(""))
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		checkSyncTimes(syncTimes);
		// The change list is filled with the name, owner and optional description so process
		// advice on stream modification sees the same properties the new stream will get.
		ModifyStreamOperationData opData = new ModifyStreamOperationData(null,5);
		opData.addChange(new StreamPropertyChange(
				"com.team.ibm.scm.name",
				null, streamName));
		opData.addChange(new StreamPropertyChange(
				"com.team.ibm.scm.owner",
				null, scopeHandle));
		// A null description is left out of the change list entirely rather than recorded as a
		// change to null.
		if (description != null)
			opData.addChange(new StreamPropertyChange(
					"com.team.ibm.scm.description",
					null, description));
		assertAllPermissions(scopeHandle, null,
				"com.ibm.team.scm.server.modifyStream",
				new String[] { "modify/stream/create" }, new String[0], opData, null);
		// Permission checks run before the transaction so a denied request never opens a write
		// transaction.
		WorkspaceRefreshResult response = (WorkspaceRefreshResult) runInTransaction(false,
				new IScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						return internal.createStream(scopeHandle, streamName,
								description, syncTimes, monitorHandle);
					}
				}, monitor);
		return response;
	}

	@Override
	public IComponentStateSummary[] getWorkspaceComponentStateSummaries(
			final IWorkspaceHandle workspace,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		IComponentStateSummary[] finalResult = (IComponentStateSummary[]) runInTransaction(true,
				new IScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						return internal.getWorkspaceComponentStateSummaries(
								workspace, monitorHandle);
					}
				}, monitor);
		return finalResult;
	}

	@Override
	public IComponentStateSummary getWorkspaceComponentStateSummary(
			final IWorkspaceHandle workspace,
			final IComponentHandle component,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspace == null || component == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		IComponentStateSummary finalResult = (IComponentStateSummary) runInTransaction(true,
				new IScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						return internal.getWorkspaceComponentStateSummary(
								workspace, component, monitorHandle);
					}
				}, monitor);
		return finalResult;
	}

	@Override
	public WorkspaceRefreshResult copyWorkspace(final IAuditableHandle scopeHandle,
			final IWorkspaceHandle peerWorkspaceHandle,
			final RemoteRepoDescriptor remoteDescriptor, final String workspaceName,
			final String description, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (scopeHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(peerWorkspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (workspaceName == null || workspaceName.equals(""))
			throw new TeamRepositoryException(new IllegalArgumentException());
		LiveDataCollection supplements = null;
		IWorkspace ws=null;
		IRepositoryItemService svc = getRepositoryItemServiceForScm();
		// With a remote descriptor the source workspace lives in another repository, so
		// replication is negotiated first and the workspace is read from the returned supplements
		// instead of the local item service.
		if( remoteDescriptor!=null){
			NewWorkspaceOperationDescriptor op = ScmDtoFactory.eINSTANCE.createNewWorkspaceOperationDescriptor();
			op.setWorkspace(peerWorkspaceHandle);
			supplements=ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
			ws = findWorkspaceInSupplements(peerWorkspaceHandle, supplements);
		} else ws = (IWorkspace)svc.fetchItem(peerWorkspaceHandle, IRepositoryItemService.COMPLETE);
		final IWorkspace workspace=ws;
		checkSyncTimes(syncTimes);
		// A stream must be scoped to a process area and a personal workspace to a contributor; any
		// other pairing is rejected before permissions are checked or the copy runs.
		if( workspace.isStream() && !(scopeHandle instanceof IProcessAreaHandle))			
			throw new TeamRepositoryException(new IllegalArgumentException());
		if( (!workspace.isStream()) && !(scopeHandle instanceof IContributorHandle))
			throw new TeamRepositoryException(new IllegalArgumentException());
		// The scope is fetched in full because the permission check below is made against the
		// item, not the handle.
		IAuditable scope = (IAuditable)svc.fetchItem(scopeHandle, IRepositoryItemService.COMPLETE);
		assertAllPermissions(
				scope,
				null,
				"com.ibm.team.scm.server.modifyStream",
				new String[] { "modify/stream/create" },
				new String[0],
				null,
				new ProcessOverride() {
			
					@Override
					public boolean shouldRun() {
						return !workspace.isStream();
					}
					
					@Override
					public IOperationReport validate() throws TeamRepositoryException {
						assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");
						return null;
					}
					});
		WorkspaceRefreshResult response = (WorkspaceRefreshResult) runInTransaction(false,
				new IScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						return internal.copyWorkspace(scopeHandle, peerWorkspaceHandle, remoteDescriptor, workspaceName,
								description, syncTimes, monitorHandle);
					}
				}, supplements, defaultValidator, monitor);
		return response;
	}

	/**
	 * Returns the replicated copy of the peer workspace, failing with an illegal argument when
	 * replication did not bring that workspace back.
	 */
	private IWorkspace findWorkspaceInSupplements(
			IWorkspaceHandle peerWorkspaceHandle,
			LiveDataCollection supplements) throws TeamRepositoryException {
		LiveWorkspaceData data = supplements.findWorkspaceData(peerWorkspaceHandle);
		if(data==null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		return data.getWorkspace();
	}

	
	@Override
	public WorkspaceUpdateReportResult moveFoldersWithHistory(
			final IWorkspaceHandle workspaceHandle,
			final IComponentHandle sourceComponent,
			final IComponentHandle targetComponent,
			final IFolderHandle[] foldersToMove, final IFolderHandle[] newParents,
			final String sourceChangeSetComment,
			final String targetChangeSetComment,
			WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (workspaceHandle == null)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Workspace in move must not be null"));
		if (sourceComponent == null)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Source component in move must not be null"));
		if (targetComponent == null)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Target component in move must not be null"));
		if (foldersToMove == null || foldersToMove.length == 0)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Source component in move must not be null or empty"));
		// Each folder to move is paired by index with its new parent, so both arrays must be the
		// same length.
		if (newParents == null || newParents.length != foldersToMove.length)
			throw new TeamRepositoryException(
					new IllegalArgumentException(
							"Source component in move must not be null or empty"));
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.6")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		
		// The current-state parameter is not forwarded; the inner call gets null and the update
		// report is rebuilt after save instead.
		Object finalResult = runInTransaction(false, new ScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				WorkspaceUpdateReportResult result = internal.moveFoldersWithHistory(workspaceHandle,
						sourceComponent, targetComponent, foldersToMove,
						newParents, sourceChangeSetComment, targetChangeSetComment, 
						null, syncTimes, monitorHandle);
				// The report is recomputed after the transaction saves so it reflects committed
				// state.
				return getUpdateReportAfterSave(result, workspaceHandle, false);
			}
		}, monitor);
		return (WorkspaceUpdateReportResult) finalResult;
	}

	public WorkspaceItemResult createChangeSet(
			final IWorkspaceHandle workspaceHandle,
			final IComponentHandle componentHandle, final String comment,
			final boolean setCurrent, final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Requires the caller's transaction context to be valid at this level before any argument
		// checks.
		checkValidTransaction(5);
		if(workspaceHandle==null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if(componentHandle==null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// An empty comment is allowed; only null is rejected.
		if (comment == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.7")); //$NON-NLS-1$
		assertAllPermissions(workspaceHandle,"");
		final List<IChangeSet> toValidate = new ArrayList<IChangeSet>();
        WorkspaceItemResult finalResult = (WorkspaceItemResult)runInTransaction(false, new ScmTransactionRunnable<Object>() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
            	List<IComponentHandle> components = Collections.singletonList(componentHandle);
            	// Only the one component in the workspace is locked, so other components stay
            	// available to concurrent operations while the change set is created.
            	rtc.lock(null,Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST,null,null);
            	// Read access is checked after locking so the check and the creation see the same
            	// workspace state.
            	checkReadAccess(rtc,workspaceHandle,componentHandle);
            	// The refresh parameter is captured before the change set exists so the refresh
            	// below reports exactly what this operation changed.
            	WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle, currentState,components, false, rtc);
            	validateSyncTimes(syncTimes);
				CreateChangeSetOperation operation = new CreateChangeSetOperation(workspaceHandle, componentHandle, comment, setCurrent, HistoricEntry.OperationKind.CREATE_CHANGE_SET, rtc);
				WorkspaceItemResult result = (WorkspaceItemResult) operation.run(monitor);
				result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
				// The new change set is collected here but the list is not read after the
				// transaction in this method.
				toValidate.add((IChangeSet) result.getItem());
				return new ItemCurrentResultAfterSave(result);
			}
        }, monitor);
        return finalResult;
	}
	@Override
	public IVersionableHandle historyGetPredecessorState(final ServiceHistoryProvider provider,
			final IVersionableHandle state,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// The provider must pass its own validity check, not just be non-null, before any history
		// is read.
		if(provider==null || !checkValidity(provider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		// A handle without a state id names no particular version, so it has no predecessor to
		// look up.
		if(state==null || !state.hasStateId())
			throw new TeamRepositoryException(new IllegalArgumentException());
		return runInTransaction(true, new IScmRunnable<IVersionableHandle>() {
			@Override
			public IVersionableHandle run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
				return internal.historyGetPredecessorState(provider, state, monitor);
			}
		}, monitor);
	}
	@Override
	public ChangeHistoryEntry[] recentEntries(
			final ServiceHistoryProvider historyProvider,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if(historyProvider==null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.recentEntries(historyProvider, syncTimes, monitor);
			}
		}, monitor);
		return (ChangeHistoryEntry[]) finalResult;
	}
	
	@Override
	public FolderEntryReport[] retrieveChildrenOfItemsFromConfig(
			final ConfigurationHandle configHandle, final IFolderHandle[] folders,
			final ISynchronizationTimes[] syncTimes)
					throws TeamRepositoryException {
		if (configHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (folders == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Every folder is checked up front so a null entry fails the whole request before any
		// transaction starts.
		for (IFolderHandle folder : folders) {
			if (folder == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		FolderEntryReport[] result = (FolderEntryReport[]) runInTransaction(true, new IScmFsRunnable() {
			@Override
			public Object run(IScmFsService internal) throws TeamRepositoryException {
				return internal.retrieveChildrenOfItemsFromConfig(configHandle, folders,
						syncTimes);
			}
		}, null);
		return result;
	}
	
	@Override
	public FolderEntryReport[] configurationChildEntriesMultiple(final ServiceConfigurationProvider configProvider,
			final IFolderHandle[] folderHandles, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if(configProvider==null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (folderHandles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// A null folder anywhere in the array rejects the whole request; an empty array is allowed
		// and passed on.
		for (IFolderHandle folder : folderHandles) {
			if (folder == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		FolderEntryReport[] finalResult = (FolderEntryReport[]) runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
      		  throws TeamRepositoryException {
				FolderEntryReport[] result = internal.configurationChildEntriesMultiple(configProvider,
						folderHandles, syncTimes, monitor);
				return result;
			}
		}, monitor);
		return finalResult;
	}	
	
	@Override
	public FolderEntryReport configurationChildEntriesForRoot(final ServiceConfigurationProvider configProvider,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
		if(configProvider==null || !checkValidity(configProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		FolderEntryReport finalResult = (FolderEntryReport) runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				FolderEntryReport result = internal.configurationChildEntriesForRoot(configProvider, syncTimes, monitor);
				return result;
			}
		}, monitor);
		return finalResult;
	}	
	
}
