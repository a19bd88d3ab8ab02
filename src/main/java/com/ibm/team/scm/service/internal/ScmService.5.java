package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ScmService extends AbstractScmService implements IScmService,
		IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {
	
    /**
     * This is a shared zero-length array used in place of a null exclusion list; because it has no
     * elements, it can be reused safely.
     */
    private static final IComponentHandle[] EMPTY_COMPONENT_ARRAY = new IComponentHandle[0];

	@Override
	public IChangeSetHandle[] changeSetsInWorkspace(
			final IWorkspaceHandle workspaceHandle,
			final IChangeSetHandle[] csHandles,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Sync times are validated before the transaction opens, so an invalid value fails without
		// starting one.
		checkSyncTimes(syncTimes);
		Object result = runInTransaction(
				true,
				new IScmRunnable() {
					public Object run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internal.changeSetsInWorkspace(workspaceHandle, csHandles, syncTimes, monitor);
					}
				},
				monitor);
		return (IChangeSetHandle[]) result;
	}

	@Override
	public IChangeSetHandle[] changeSetsInBaseline(
            final IBaselineHandle baselineHandle,
            final IChangeSetHandle[] csHandles, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (baselineHandle == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
        Object result = runInTransaction(true, new IScmRunnable() {
            public Object run(IScmService internal,
                    IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                return internal.changeSetsInBaseline(baselineHandle, csHandles, monitor);
            }
        }, monitor);
        return (IChangeSetHandle[])result;
    }
    
	@Override
	public IChangeHistorySyncReport compareWorkspaces(
			final IWorkspaceHandle localWorkspaceHandle,
			final IWorkspaceHandle remoteWorkspaceHandle,
			final RemoteRepoDescriptor remoteRepoDescriptor, final int flags,
			final IComponentHandle[] excludedComponents, final ISynchronizationTimes syncTimes[],
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (localWorkspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		if (remoteWorkspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Flags are validated only as a whole by WorkspaceComparisonFlags.isValid; individual bits
		// are not interpreted here.
		if (!WorkspaceComparisonFlags.isValid(flags)) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		// The read-access license is checked only after the argument checks, so invalid arguments
		// fail before any license check.
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		IChangeHistorySyncReport finalResult = runInTransaction(true,
				new IScmRunnable<IChangeHistorySyncReport>() {
					public IChangeHistorySyncReport run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						IChangeHistorySyncReport result;
						result = internal.compareWorkspaces(
								localWorkspaceHandle,
								remoteWorkspaceHandle, remoteRepoDescriptor,
								flags, excludedComponents, syncTimes,
								monitor);
						return result;
					}
				}, defaultValidator, monitor);
		return finalResult;
	}

	@Override
	public IChangeHistorySyncReport compareBaselineSets(
			final IBaselineSetHandle localBaselineSetHandle, final IBaselineSetHandle removeBaselineSetHandle,
			final IComponentHandle[] excludedComponents, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (localBaselineSetHandle == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		if (removeBaselineSetHandle == null) { throw new TeamRepositoryException(new IllegalArgumentException()); }
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				IChangeHistorySyncReport result;
				// A null exclusion list is replaced by the shared empty array, so the inner call
				// never receives null. compareWorkspaces, by contrast, forwards excludedComponents
				// as is.
				IComponentHandle[] excluded = excludedComponents == null ? EMPTY_COMPONENT_ARRAY : excludedComponents;
				result = internal.compareBaselineSets(localBaselineSetHandle, removeBaselineSetHandle, excluded, monitor);
				return result;
			}
		}, defaultValidator, monitor);
		return (IChangeHistorySyncReport) finalResult;
	}

	@Override
	public IUpdateReport conflictReport(
            final IWorkspaceHandle workspaceHandle,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        return (IUpdateReport)runInTransaction(true,
                new IScmRunnable() {
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        return internal.conflictReport(workspaceHandle, syncTimes, monitor);
                    }
                }, monitor);
    }

	@Override
	public WorkspaceUpdateReportResult acceptCombined(
			final IWorkspaceHandle workspaceHandle, final int flags,
			final IWorkspaceHandle remoteWorkspaceHandle,
			final RemoteRepoDescriptor remoteDescriptor,
			final IBaselineHandle[] baselineHandles,
			final IChangeSetHandle[] incomingChangeSetHandles,
			final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Bit 1 of flags marks a preflight accept; it selects both the transaction type and
		// whether ownership is checked and subcomponent conflicts are resolved afterwards.
		boolean preflight = (flags & 1) != 0;
		// The transaction type starts at 1 and gains bit 2 for preflight, so a normal accept
		// passes 1 and a preflight accept passes 3 to checkValidTransaction.
		int transactionType = 1;
		if (preflight) {
			transactionType |= 2;
		}
		checkValidTransaction(transactionType);
		// Validate that the workspaceHandle is not null
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that the source workspaceHandle is not null
		if (remoteWorkspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that the baselineHandles is not null
		if (baselineHandles == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that the incomingChangeSetHandles is not null
		if (incomingChangeSetHandles == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that the flags argument is valid
		if (!AcceptFlags.isValid(flags)) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		
		// A stream cannot be the target of an accept; only a workspace can. This check runs for
		// preflight calls as well.
		assertNotStream(workspaceHandle, Messages.getString("ScmService.16")); //$NON-NLS-1$
		// A preflight run only reports what an accept would do, so the caller does not need to own
		// the workspace for it. Ownership or admin rights are required only when the accept really
		// changes the workspace.
		if (!preflight)
		{
			assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		}

		// Validate that the incoming change sets are non-null and unique
		final Set<UUID> incomingChangeSetIds = new HashSet<UUID>();
		for (int i = 0; i < incomingChangeSetHandles.length; i++) {
			if (incomingChangeSetHandles[i] == null) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			} else if (!incomingChangeSetIds
					.add(incomingChangeSetHandles[i].getItemId())) {
				throw new TeamRepositoryException(
						Messages.getString("ScmService.17")); //$NON-NLS-1$
			}
		}
		// Fetch change sets if remoteDescriptor is valid
		boolean transType = preflight;
		LiveDataCollection supplements = null;
		// Replication is negotiated only when a remote descriptor is given and passes
		// checkDescriptor. The resulting supplements are handed to runInTransaction so that remote
		// change sets and baselines are available inside the transaction.
		if (remoteDescriptor != null
				&& checkDescriptor(remoteDescriptor)) {
			AcceptCombinedOperationDescriptor op = ScmDtoFactory.eINSTANCE
					.createAcceptCombinedOperationDescriptor();

			// The operation names the remote workspace together with every incoming change set and
			// baseline, so replication covers everything the accept will touch.
			op
					.setWorkspace(remoteWorkspaceHandle);
			op.getChangeSets().addAll(
					Arrays.asList(incomingChangeSetHandles));
			op.getBaselines().addAll(Arrays.asList(baselineHandles));
			supplements = ReplicationUtil
					.negotiateReplication(remoteDescriptor, op,
							this, monitor);
		}
		WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(transType,
				new ScmRunnable() {
					@Override
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						WorkspaceUpdateReportResult result = internal
								.acceptCombined(workspaceHandle,
										flags, remoteWorkspaceHandle,
										remoteDescriptor,
										baselineHandles,
										incomingChangeSetHandles,
										null, syncTimes, monitor);
						return getUpdateReportAfterSave(result,
								workspaceHandle, preflight);
					}
				}, supplements, defaultValidator, monitor);
		// Subcomponent conflicts are resolved only after the transaction has completed, and only
		// for a real accept, because a preflight run leaves the workspace unchanged.
		if (!preflight)
		{
			resolveSubcomponentConflicts(workspaceHandle, finalResult, monitor);
		}
		return finalResult;
	}
	
	@Override
	public WorkspaceUpdateReportResult accept(
			final IWorkspaceHandle workspaceHandle, final int flags,
			final IChangeSetHandle[] incoming,
			final RemoteRepoDescriptor remoteRepoDescriptor,
			final WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Accept always validates transaction type 1 even when the preflight bit is set. This
		// differs from acceptCombined, which adds bit 2 for preflight.
		checkValidTransaction(1);
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(
                    new IllegalArgumentException());
        }
        // Validate that the incoming change sets is not null
        if (incoming == null) {
            throw new TeamRepositoryException(
                    new IllegalArgumentException());
        }
        // Validate that the flags argument is valid
        if (!AcceptFlags.isValid(flags)) {
            throw new TeamRepositoryException(
                    new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        
		assertNotStream(workspaceHandle, Messages.getString("ScmService.18")); //$NON-NLS-1$
		// Unlike acceptCombined, ownership is asserted even for a preflight accept, because this
		// check comes before flags is examined.
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
        // Validate that the incoming change sets is a valid set
        Set incomingChangeSetIds = new HashSet();
        for (int i = 0; i < incoming.length; i++) {
            if (incoming[i] == null) {
                throw new TeamRepositoryException(
                        new IllegalArgumentException());
            }
            else if (!incomingChangeSetIds.add(incoming[i]
                    .getItemId())) {
                throw new TeamRepositoryException(
                        Messages.getString("ScmService.19")); //$NON-NLS-1$
            }
        }
        // Fetch change sets if remoteRepoDescriptor is valid
        LiveDataCollection supplements = null;
        // Here a non-null descriptor is enough to trigger replication; checkDescriptor is not
        // consulted, as it is in acceptCombined and deliverCombined.
        if (remoteRepoDescriptor != null) {
            AcceptOperationDescriptor op = ScmDtoFactory.eINSTANCE
                    .createAcceptOperationDescriptor();

            op.getChangeSets().addAll(Arrays.asList(incoming));
            supplements = ReplicationUtil.negotiateReplication(
                    remoteRepoDescriptor, op, this, monitor);
        }
        // Preflight is derived only after the permission checks and replication, so it does not
        // affect any of the validation above.
        boolean preflight = (flags & 1) != 0;
        boolean transType = preflight;
        Object finalResult = runInTransaction(transType,
                new ScmRunnable() {
                    public Object run(IScmService internal,
                            IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceUpdateReportResult result = internal
                                .accept(workspaceHandle, flags,
                                        incoming,
                                        remoteRepoDescriptor,
                                        currentState,
                                        syncTimes, monitor);
                        return getUpdateReportAfterSave(
                                result, workspaceHandle,
                                preflight);
                    }
                }, supplements, defaultValidator, monitor);
        return (WorkspaceUpdateReportResult)finalResult;
	}

	@Override
	public IChangeSetHandle[] activeChangeSets(
			final IWorkspaceHandle workspaceHandle,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true,
				new IScmRunnable() {
					public Object run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						IChangeSetHandle[] result = internal
								.activeChangeSets(workspaceHandle, syncTimes,
										monitor);
						return result;
					}
				}, monitor);
		return (IChangeSetHandle[]) finalResult;
	}

	@Override
	public ComponentChangeSetsPair[] activeChangeSetsByComponent(
			final IWorkspaceHandle workspaceHandle,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true,
				new IScmRunnable() {
					public Object run(
							IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						ComponentChangeSetsPair[] result = internal
								.activeChangeSetsByComponent(workspaceHandle,
										syncTimes, monitor);
						return result;
					}
				}, monitor);
		return (ComponentChangeSetsPair[])finalResult;
	}

	@Override
	public IObjectsResponse deliverCombined(
			final IWorkspaceHandle sourceWorkspaceHandle,
			final RemoteRepoDescriptor remoteDescriptorForSource,
			final IWorkspaceHandle targetWorkspaceHandle,
			final IBaselineHandle[] baselineHandles,
			final IChangeSetHandle[] outgoingChangeSetHandles,
			final WorkspaceRefreshParameter currentState,
			final WorkspaceRefreshParameter targetState,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Validate the targetWorkspaceHandle argument is valid
		if (targetWorkspaceHandle == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate the baselineHandles argument is valid
		if (baselineHandles == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate the outgoingChangeSetHandles argument is valid
		if (outgoingChangeSetHandles== null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Validate that no outgoing change set handle is null
		for (int i = 0; i < outgoingChangeSetHandles.length; i++) {
			if (outgoingChangeSetHandles[i] == null) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}
		// Delivery always runs with a false transaction flag, and it has no preflight mode.
		boolean transType = false;
		// Fetch change sets if remoteDescriptorForSource is valid
		LiveDataCollection supplements = null;
		// sourceWorkspaceHandle may be null. When it is, the replication descriptor is built with
		// a null workspace.
		if (remoteDescriptorForSource != null
				&& checkDescriptor(remoteDescriptorForSource)) {
			DeliverCombinedOperationDescriptor deliver = ScmDtoFactory.eINSTANCE
					.createDeliverCombinedOperationDescriptor();
			deliver.setWorkspace(sourceWorkspaceHandle);
			deliver.getBaselines().addAll(Arrays.asList(baselineHandles));
			deliver.getChangeSets().addAll(Arrays.asList(outgoingChangeSetHandles));
			supplements = ReplicationUtil.negotiateReplication(
					remoteDescriptorForSource, deliver, this, monitor);
		}
		// Look up the remote source workspace in the replicated supplements
		if (sourceWorkspaceHandle != null && remoteDescriptorForSource != null) {
			findWorkspaceInSupplements(sourceWorkspaceHandle, supplements);
		}
		checkSyncTimes(syncTimes);
		// if the source workspace belongs to the local repository, assert ownership of
		// that workspace
		if (sourceWorkspaceHandle != null
				&& remoteDescriptorForSource == null) {
			assertWorkspaceOwnershipOrAdmin(sourceWorkspaceHandle);
		}
		IRepositoryItemService itemSvc = getRepositoryItemServiceForScm();
		// The target is fetched in full before the transaction because isStream and the ownership
		// check need the complete item, and the fetched item is reused after save.
		final IWorkspace targetWorkspace = (IWorkspace) itemSvc.fetchItem(
					targetWorkspaceHandle, IRepositoryItemService.COMPLETE);

        // Delivering to a stream does not require ownership here; delivering into a plain
        // workspace does.
        if (!targetWorkspace.isStream()) {
        	assertWorkspaceOwnership(targetWorkspace);
        }

		Object finalResult = runInTransaction(transType,
				new ScmRunnable() {
					@Override
					public Object run(IScmService impl,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						// Both refresh parameters are dropped; the inner call always receives null
						// for currentState and targetState.
						IObjectsResponse resp = impl.deliverCombined(sourceWorkspaceHandle, remoteDescriptorForSource,
								targetWorkspaceHandle, baselineHandles, outgoingChangeSetHandles, null, null, syncTimes, monitor);
						return getDeliveryResultAfterSave(resp, sourceWorkspaceHandle, targetWorkspace);
					}
				}, supplements, defaultValidator, monitor);
		return (IObjectsResponse)finalResult;
	}
    
	@Override
	public WorkspaceItemListResult createBaseline(
            final IWorkspaceHandle workspaceHandle,
            final IComponentHandle componentHandle, final String name,
            final String comment,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        
		// The override lets the workspace owner satisfy the modifyStream permission check for a
		// workspace, so process permissions apply mainly to streams.
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(
				this, workspaceHandle, getAuthenticatedContributor());
		// Creating a baseline counts as modifying the stream's components, which is why it
		// requires the modify/stream/components action.
		assertAllPermissions(workspaceHandle, null,
				"com.ibm.team.scm.server.modifyStream", //$NON-NLS-1$
				new String[] { "modify/stream/components" }, //$NON-NLS-1$
				new String[0], null, override);
        
        // Baseline creation writes new items, so it runs with a false transaction flag, unlike the
        // queries that pass true.
        Object finalResult = runInTransaction(false,
                new ScmRunnable() {
                    public Object run(IScmService internal,
                            IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceItemListResult result = internal
                                .createBaseline(workspaceHandle,
                                        componentHandle, name, comment,
                                        currentState, syncTimes,
                                        monitor);
                        // The wrapper attaches current-state information to the result once the
                        // transaction has saved.
                        return new ItemListCurrentsResultAfterSave(result);
                    }
                }, monitor);
		return (WorkspaceItemListResult)finalResult;
	}
	
    /**
     * Create multiple baselines for the given components in the same SCM transaction. The method performs same validation
     * and access control checks as createBaseline and creates a baseline for each given component with the same name and
     * comment in the same transaction.
     */
	@Override
	public WorkspaceItemListResult createMultipleBaselines(
            final IWorkspaceHandle workspaceHandle,
            final IComponentHandle[] componentHandles, final String baselineName,
            final String baselineComment,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // An empty componentHandles array passes validation and is forwarded unchanged. Every
        // element must be non-null.
        if (componentHandles == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (int i = 0; i < componentHandles.length; i++) {
			if (componentHandles[i] == null) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}
        checkSyncTimes(syncTimes);
        
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(
				this, workspaceHandle, getAuthenticatedContributor());
		// Permission is checked once against the workspace, not once per component, so a single
		// check covers the whole batch.
		assertAllPermissions(workspaceHandle, null,
				"com.ibm.team.scm.server.modifyStream", //$NON-NLS-1$
				new String[] { "modify/stream/components" }, //$NON-NLS-1$
				new String[0], null, override);
        
        Object finalResult = runInTransaction(false,
                new ScmRunnable() {
                    public Object run(IScmService internal,
                            IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                    	
                    	WorkspaceItemListResult result = internal
                                .createMultipleBaselines(workspaceHandle,
                                        componentHandles, baselineName, baselineComment,
                                        currentState, syncTimes,
                                        monitor);
                        return new ItemListCurrentsResultAfterSave(result);
                    }
                }, monitor);
		return (WorkspaceItemListResult)finalResult;
	}

}
