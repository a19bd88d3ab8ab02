package com.ibm.team.scm.service.internal;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.internal.operations.ApplyItemLocksOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Implementation of the SCM service interface.
 */
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
		IScmHistoryValidationService {

	/**
	 * @see IScmService#getComponentsForWorkspace(IWorkspaceHandle, ISynchronizationTimes[])
	 */
	public IComponentHandle[] getComponentsForWorkspace(final IWorkspaceHandle workspace, final ISynchronizationTimes[] times)
			throws TeamRepositoryException {

		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Sync times are validated before the read-only transaction starts, so bad input never
		// opens a transaction.
		checkSyncTimes(times);

		
		// The first argument true marks a read-only transaction; methods that change data pass
		// false.
		IComponentHandle[] result = runInTransaction(true, new IScmRunnable<IComponentHandle[]>() {
			public IComponentHandle[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return internal.getComponentsForWorkspace(workspace, times);
			}
		}, null);

		return result;
	}

	/**
	 * @see IScmService#getMostRecentBaselinesAffecting(IWorkspaceHandle,
	 *      IComponentHandle, IFolderHandle[])
	 */
	public IBaseline[] getMostRecentBaselinesAffecting(final IWorkspaceHandle workspace,
			final IComponentHandle component, final IFolderHandle[] folders, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} else if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Folder handles must be non-null and have distinct item ids; a repeated folder is
		// rejected before any transaction starts. A null folders array fails with a
		// NullPointerException and not a TeamRepositoryException.
		Set/*<UUID>*/ folderItemIds = new HashSet();
		for (int i = 0; i < folders.length; i++) {
			if (folders[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			} else if (!folderItemIds.add(folders[i].getItemId())) {
				throw new TeamRepositoryException(Messages.getString("ScmService.29")); //$NON-NLS-1$
			}
		}

		IBaseline[] result = runInTransaction(false, new IScmRunnable<IBaseline[]>() {
			public IBaseline[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getMostRecentBaselinesAffecting(workspace, component, folders, monitorHandle);
			}
		}, monitor);
		return result;
	}

	/**
	 * @see IScmService#initializeMostRecentBaselinesAffecting(IWorkspaceHandle,
	 *      IComponentHandle, IBaselineHandle[], IFolderHandle[])
	 */
	public void initializeMostRecentBaselinesAffecting(final IWorkspaceHandle target,
			final IComponentHandle component, final IBaselineHandle[] baselines, final IFolderHandle[] folders, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (target == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} else if (baselines == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// The component and folders are passed on without null checks here, unlike target and
		// baselines.
		runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				internal
						.initializeMostRecentBaselinesAffecting(target, component, baselines, folders, monitorHandle);
				return null;
			}
		}, monitor);
	}

	/**
	 * @see IScmService#adviseGapScenario(GapDescription, ISynchronizationTimes[], ServiceHistoryProvider)
	 */
	public SiloedWorkspaceOperationDescriptor adviseGapScenario(final GapDescription description, final ISynchronizationTimes[] syncTimes, final ServiceHistoryProvider universe, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (description == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		SiloedWorkspaceOperationDescriptor result = runInTransaction(true, new IScmRunnable<SiloedWorkspaceOperationDescriptor>() {
			public SiloedWorkspaceOperationDescriptor run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.adviseGapScenario(description, syncTimes, universe, monitorHandle);
			}
		}, monitor);
		return result;
	}

	/**
	 * @see IScmService#updateLocks(LockParameter, IRepositoryProgressMonitorHandle)
	 */
	public ContributorRefreshResult updateLocks(final LockParameter parm, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (parm == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		Map/*<UUID, IWorkspaceHandle>*/ streams = new HashMap();
		Map/*<UUID, Collection<IContributorHandle>>*/ transfers = new HashMap();
		Set/*<UUID>*/ destroyStreams = new HashSet();
		// Each lock collection is checked for null entries and null workspaces before any
		// permission work starts, so one bad entry fails the whole call before anything changes.
		checkLocks(parm.getToAcquire(), streams, null, null);
		checkLocks(parm.getToAcquireSubtree(), streams, null, null);
		// Only transfers fill the per-stream contributor map; destroys go into their own set and
		// not into streams, so they are checked against the destroy permission and not the manage
		// permission.
		checkLocks(parm.getToTransfer(), streams, transfers, null);
		checkLocks(parm.getToDestroy(), null, null, destroyStreams);
		checkLocks(parm.getToRelease(), streams, null, null);
		checkLocks(parm.getToReleaseSubtree(), streams, null, null);
		IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
		boolean isAdmin = false;
		try {
			// An admin skips the per-stream permission checks below, but transfers still run the
			// process checks for each contributor.
			permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
			isAdmin = true;
		} catch (PermissionDeniedException e) {}
		
		if (!isAdmin) {
			for (Iterator it = streams.values().iterator(); it.hasNext();) {
				IWorkspaceHandle stream = (IWorkspaceHandle) it.next();
				assertAllPermissions(stream, new String[] {"modify/stream/locks/manage"}); //$NON-NLS-1$
			}
			for (Iterator it = destroyStreams.iterator(); it.hasNext();) {
				UUID streamId = (UUID) it.next();
				IWorkspaceHandle stream = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(streamId, null);
				assertAllPermissions(stream, new String[] {"modify/stream/locks/destroy"}); //$NON-NLS-1$
			}
		}
		// Each transfer is checked as a stream modification done by the receiving contributor,
		// with a process override for workspace ownership; the block does nothing, so only the
		// advisors run.
		for (Iterator it = transfers.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			UUID streamId = (UUID) entry.getKey();
			// This lookup cannot miss because checkLocks filled streams for every stream it put in
			// transfers.
			IWorkspaceHandle stream = (IWorkspaceHandle) streams.get(streamId);
			Collection/*<IContributorHandle>*/ contributors = (Collection) entry.getValue();
			IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(stream, IRepositoryItemService.COMPLETE);
			for (Iterator cit = contributors.iterator(); cit.hasNext();) {
				IContributorHandle cont = (IContributorHandle) cit.next();
				ProcessOverride override = new WorkspaceOwnershipProcessOverride(this, targetWorkspace, cont);
				RepositoryRunnable processBlock = new RepositoryRunnable() {
					public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
						return null;
					}
				};
				IProcessServerService processService = getProcessService();
				IRepositoryItemService itemService = getRepositoryItemServiceForScm();
				RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService,
						(IScmQueryService)getService(IScmQueryService.class), cont, "com.ibm.team.scm.server.modifyStream", null, targetWorkspace); //$NON-NLS-1$
				operation.setBlock(processBlock);
				operation.setAction(new String[] {"modify/stream/locks/manage"}); //$NON-NLS-1$
				operation.setProcessOverride(override);
				operation.processExec();
			}
		}
		// Locks are applied only after every permission and process check above has passed.
		runInTransaction(false, new IScmTransactionContextRunnable<List<IChangeEvent>>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				ApplyItemLocksOperation op = new ApplyItemLocksOperation(parm, rtc);
				return op.run(monitor);
			}
		}, repoMonitor);
		// The contributor state is read in its own transaction after the lock changes, so the
		// result shows the locks just applied.
		return (ContributorRefreshResult) runInTransaction(false, new IScmTransactionContextRunnable<ContributorRefreshResult>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return new ContributorRefreshAfterSave(ContributorUtils.getContributorState(CONTRIBUTOR_DELTA_PER_INVOCATION, rtc));
			}
		}, repoMonitor);
	}

	/**
	 * @param streams
	 *          see updateLocks, this parameter is filled in if it is not null
	 * @param transfers 
	 *          a map of contributors to transfer per target stream
	 *          see updateLocks, this parameter is filled in if it is not null
	 * @throws TeamRepositoryException 
	 */
	private void checkLocks(Collection/*<WorkspaceLocks>*/ locks, Map/*<UUID, IWorkspaceHandle>*/ streams, Map/*<UUID, Collection<IContributorHandle>>*/ transfers, Set destroyStreams) throws TeamRepositoryException {
		if (locks == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (Iterator it = locks.iterator(); it.hasNext();) {
			WorkspaceLocks lock = (WorkspaceLocks) it.next();
			if (lock == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			IWorkspaceHandle workspace = lock.getWorkspace();
			if (workspace == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			UUID wsId = workspace.getItemId();
			if (streams != null) {
				streams.put(wsId, workspace);
			}
			if (destroyStreams != null) {
				destroyStreams.add(wsId);
			}
			if (transfers != null) {
				// Contributors are keyed by item id, so a contributor named in several component
				// locks is checked only once per stream.
				Map/*<UUID, IContributorHandle>*/ contribs = new HashMap();
				for (ComponentLocks cl : lock.getComponentLocks()) {
					for (ContributorLocks cont : cl.getContributorLocks()) {
						IContributorHandle contributor = cont.getContributor();
						contribs.put(contributor.getItemId(), contributor);
					}
				}
				// A stream listed twice in the transfer locks keeps only the contributors of its
				// last entry.
				transfers.put(wsId, contribs.values());
			}
		}
	}

	/**
	 * @see IScmService#getContributorState(ContributorRefreshParameter, IRepositoryProgressMonitorHandle)
	 */
	public ContributorRefreshResult getContributorState(final ContributorRefreshParameter refreshParameter, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		return runInTransaction(true, new IScmRunnable<ContributorRefreshResult>() {
			public ContributorRefreshResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getContributorState(refreshParameter, monitorHandle);
			}
		}, monitor);
	}
	
	/**
	 * Asserts that the current loggedInContributer has read access to the provided workspace and components
	 * @param rtc
	 * @param ws
	 * @param comp maybe null or empty 
	 * @throws TeamRepositoryException
	 * @throws PermissionDeniedException 
	 */
	protected void checkReadAccess(ScmTransactionContext rtc, IWorkspaceHandle ws, IComponentHandle... comp) throws TeamRepositoryException, PermissionDeniedException{
		// Capacity is one slot for the workspace plus one per component; index 0 of both lists is
		// always the workspace, and the checks below rely on that position.
		List<IItemHandle> toFetch = new ArrayList<IItemHandle>(comp != null ? comp.length + 1 : 1);
		toFetch.add(ws);
		if(comp != null){
			toFetch.addAll(Arrays.asList(comp));
		}
		
		// fetch the items in batches
		final int batchSize = 2048; 
		int left = toFetch.size();
		List<Item> toCheck = new ArrayList<Item>(toFetch.size());
		int i=0;
		while (left > 0) {
			// Batches are taken from consecutive offsets of toFetch, e.g. 5000 handles are fetched
			// as 2048, 2048 and 904, so no single fetchLatest call gets more than batchSize
			// handles.
			int from = i * batchSize;
			int size = Math.min(batchSize, left);
			toCheck.addAll(rtc.fetchLatest(toFetch.subList(from, from +size)));
			left -= size;
			i++;
		}
		// The validator result is read by position, so checked[j] must line up with
		// toCheck.get(j), which in turn follows the order of toFetch.
		boolean[] checked = ReadAccessUtils.getFactory().getValidator(rtc)
				.validateManagedItems(toCheck.toArray(new IManagedItem[toCheck.size()]));

		// The workspace is checked first and reported on its own, so a denied workspace is
		// reported even when some components are also denied.
		if (!checked[0]) {
			IWorkspace workspace = (IWorkspace) toCheck.get(0);
			if (workspace.isStream()) {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), new Object[] {rtc.getLoggedInContributor().getName(), workspace.getName()}));	 //$NON-NLS-1$
			} else {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object[] {rtc.getLoggedInContributor().getName(), workspace.getName()}));	 //$NON-NLS-1$
			}
		} else if (comp != null) {
			// Starts at 1 to skip the workspace; only the first denied component is reported.
			for (int j=1; j<toCheck.size(); j++) {
				if (!checked[j]) {
					IComponent component = (IComponent) toCheck.get(j);
					throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Component"), new Object[] {rtc.getLoggedInContributor().getName(), component.getName()}));	 //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * @see IScmService#getComponentEntries(IWorkspaceHandle, IRepositoryProgressMonitorHandle)
	 */
	public ComponentEntry[] getComponentEntries(final IWorkspaceHandle wh, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (wh == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ComponentEntry[]>() {
			public ComponentEntry[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentEntries(wh, monitorHandle);
			}
		}, repoMonitor);
	}

	/**
	 * @see IScmService#getComponentOwnerRecord(ComponentHandle)
	 */
	public ComponentOwnerHandle getComponentOwnerRecord(final ComponentHandle component) throws TeamRepositoryException {
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		return runInTransaction(true, new IScmRunnable<ComponentOwnerHandle>() {
			public ComponentOwnerHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentOwnerRecord(component);
			}
		}, null);
	}

	/**
	 * @see IScmHistoryGraphNodeService#historyGetConfiguration(ChangeHistoryHandle)
	 */
	public ConfigurationHandle historyGetConfiguration(final ChangeHistoryHandle chh) throws TeamRepositoryException {
		if (chh == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.historyGetConfiguration(chh);
			}
		}, null);
	}

	/**
	 * @see IScmService#getConfigurationForComponentEntry(ComponentEntryHandle, IRepositoryProgressMonitorHandle)
	 */
	public ConfigurationHandle getConfigurationForComponentEntry(final ComponentEntryHandle entry,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (entry == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
		ConfigurationHandle handle = runInTransaction(true, new IScmRunnable<ConfigurationHandle>() {
            public ConfigurationHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.getConfigurationForComponentEntry(entry, monitorHandle);
            }
        }, monitor);
		// The result is traced after the transaction has finished, so tracing is not part of the
		// transaction.
		traceServiceResult("getConfigurationForComponentEntry", handle); //$NON-NLS-1$
		return handle;
	}

	/**
	 * @see IScmHistoryGraphNodeService#getConfiguration(String, IRepositoryProgressMonitorHandle)
	 */
	public ConfigurationHandle getConfiguration(final String hash, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (hash == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		ConfigurationHandle handle = runInTransaction(true, new IScmHistoryGraphNodeRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmHistoryGraphNodeService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getConfiguration(hash, monitorHandle);
			}
		}, monitor);
		traceServiceResult("getConfiguration", handle); //$NON-NLS-1$
		return handle;
	}	
	
	/**
	 * @see IScmService#createChangeSetForStream(IWorkspaceHandle, IComponentHandle, String,
	 *      ICommitParameter, WorkspaceRefreshParameter, IRepositoryProgressMonitorHandle)
	 */
	public IChangeSetHandle createChangeSetForStream(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle componentHandle, final String changeSetComment,
			final ICommitParameter commitInstruction, final WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (componentHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (commitInstruction == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// The commit instruction must be a CommitParameter, or this cast throws a
		// ClassCastException.
		checkInstruction((CommitParameter) commitInstruction);

		// The license is checked before the transaction opens, so an unlicensed caller never opens
		// a write transaction.
		assertLicense("com.ibm.team.scm.server.createPersonalWorkspace"); //$NON-NLS-1$
		IChangeSetHandle cs = runInTransaction(false, new ScmRunnable<IChangeSetHandle>() {
			public IChangeSetHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IChangeSetHandle result = internal.createChangeSetForStream(workspaceHandle, componentHandle,
				changeSetComment, commitInstruction, currentState, monitorHandle);
				return result;
			}
		}, defaultValidator, monitor);

		return cs;
	}

	/**
	 * @see IScmService#transferChangesFromRemoteRepository(IChangeSetHandle[], RemoteRepoDescriptor, ContributorRefreshParameter, IRepositoryProgressMonitorHandle)
	 */
	public TransferChangeSetsResult transferChangesFromRemoteRepository(final IChangeSetHandle[] sourceChangeSets, final RemoteRepoDescriptor remoteDescriptor,
			final ContributorRefreshParameter currentState, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (sourceChangeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Every source change set must be non-null; this runs before any remote negotiation.
		for (IChangeSetHandle cset : sourceChangeSets) {
			if (cset == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		if (remoteDescriptor == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		LiveDataCollection supplements = null;
		// Replication is negotiated only when the descriptor passes the check; otherwise
		// supplements stays null and the transaction runs without supplemental data.
		if (checkDescriptor(remoteDescriptor)) {
			AcceptOperationDescriptor op = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
			op.getChangeSets().addAll(Arrays.asList(sourceChangeSets));
			supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
		}
		return runInTransaction(false, new IScmRunnable<TransferChangeSetsResult>() {
			public TransferChangeSetsResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.transferChangesFromRemoteRepository(sourceChangeSets, remoteDescriptor, currentState, monitorHandle);
			}
		}, supplements, defaultValidator, monitor);
	}

}
