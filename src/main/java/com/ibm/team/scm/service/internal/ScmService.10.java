package com.ibm.team.scm.service.internal;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.linking.CALMBackLinkUpdater;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class ScmService extends AbstractScmService implements IScmService,
		IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService {

	public BaselinesInHistoryResult getBaselinesInHistory(
			final ServiceHistoryProvider historyProvider, final int max,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// The provider must be non-null and pass the validity check; max must be at least 1.
		if (null == historyProvider || !checkValidity(historyProvider)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (max < 1) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		return (BaselinesInHistoryResult) runInTransaction(true,
				new IScmRunnable<BaselinesInHistoryResult>() {
					public BaselinesInHistoryResult run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
						return internal.getBaselinesInHistory(historyProvider, max,
								syncTimes, monitorHandle);
					};
				}, monitor);
	}
	
	public MergedBaselineResult getMergedBaselineHistory(
			final IWorkspaceHandle workspace, final IComponentHandle component,
			final MergedBaselinePositionMarker position, final int max,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (max < 1) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (position != null) {
			// A finished history marker must not also carry a baseline, and any baseline it
			// carries must have an item id.
			if (position.isFinishedHistory() && position.getBaseline() != null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (position.getBaseline() != null
					&& position.getBaseline().getItemId() == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			// The index must be -2 or greater; -1 is not allowed together with finished history.
			if (position.getIndex() < -2) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (position.isFinishedHistory() && position.getIndex() == -1) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
		return (MergedBaselineResult) runInTransaction(true,
				new IScmRunnable<MergedBaselineResult>() {
					public MergedBaselineResult run(IScmService internal,
							IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
						return internal.getMergedBaselineHistory(workspace, component,
								position, max, syncTimes, monitorHandle);
					};
				}, monitor);
	}

	public IChangeSetLinkSummary[] getChangeSetLinkSummaries(
			final IChangeSetHandle[] changeSets,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (changeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// At most 1024 change sets may be summarised per call.
		if (changeSets.length > 1024) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i = 0; i < changeSets.length; ++i) {
			if (changeSets[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
		final Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return internal.getChangeSetLinkSummaries(changeSets,
						syncTimes, monitorHandle);
			};
		}, monitor);
		return (IChangeSetLinkSummary[]) finalResult;
	}
	
	public CreateLinksResult createLinks(final String linkTypeId, final IWorkspaceHandle workspace,
			final IChangeSetHandle changeSet,
			final String[] resourceUris, final String[] comments,
			final String[] extraInfos, final String[] contentTypes,
			final boolean doBacklink, final boolean force, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		
		if (changeSet == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (resourceUris == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i = 0; i < resourceUris.length; ++i) {
			if (resourceUris[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		// Each optional parallel array, when given, must hold exactly one entry per resource URI.
		if (comments != null && comments.length != resourceUris.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (extraInfos != null && extraInfos.length != resourceUris.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (contentTypes != null && contentTypes.length != resourceUris.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		RepositoryRunnable outerRunnable = new RepositoryRunnable() {
			public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
				boolean backLinksAdded = false;
				
				// first create the back-links on the resource URIs
				if (doBacklink) {
					// the backlinks for all resource URIs are written in one call
					// through the CALMBackLinkUpdater
					
					// get the URI of the changeset
			    	String repoURI = getRequestRepositoryURL();
			    	// The web URL of the change set is what each linked artifact points back to.
			    	URI changeSetURI = ChangeSetLocationFactory.createChangeSetWebURL(changeSet, workspace, repoURI, null);
			    	
			    	// the comment of the changeset that's being linked goes into the linked artifact
					IChangeSet cs = (IChangeSet)getRepositoryItemServiceForScm().fetchItem(changeSet, IRepositoryItemService.COMPLETE);
					String linkedResourceComment = cs.getComment();
					
					IHttpClient httpAccess =
						((IHttpService)getService(IHttpService.class)).getHttpClient(true);
					CALMBackLinkUpdater updater = new CALMBackLinkUpdater(changeSetURI.toString(), linkedResourceComment);
					List<CALMBackLinkUpdater.BackLinkChange> changes = new ArrayList<CALMBackLinkUpdater.BackLinkChange>();
					// All back-links are sent to the updater in one call, each tagged with the
					// same change-request link type.
					for (String resourceUri : resourceUris) {
						CALMBackLinkUpdater.BackLinkChange change = new CALMBackLinkUpdater.BackLinkChange(resourceUri,
								"com.ibm.team.filesystem.oslc_cm.change_request.change_set",
								CALMBackLinkUpdater.OperationType.ADD);
						changes.add(change);
					}
					try {
						IStatus status = updater.updateBacklinks(httpAccess, changes, false);
						// Back-links count as added only when the updater reports an OK status; a
						// warning or error status leaves the flag false.
						backLinksAdded = status.isOK();
					} catch(NotLoggedInException e) {
						throw e;
					} catch(TeamRepositoryException e) {
						if (!force) {
							throw e;
						}
					}
				}
				
				CreateLinksResult result = ScmDtoFactory.eINSTANCE
						.createCreateLinksResult();
				result.setBacklinksAdded(backLinksAdded);
				
				// Links are created when forced, when no back-link was asked for, or when every
				// back-link succeeded. A failed back-link without force yields a result with
				// backlinksAdded false and no links.
				boolean doLinks = (force || !doBacklink) || (doBacklink && backLinksAdded);
				if (doLinks) {
					// create the links in a nested transaction inside the advised operation
					Object linksResult = runInTransaction(false, new IScmRunnable() {
						public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
								throws TeamRepositoryException {

							// The nested write transaction runs inside the advised operation, so
							// an advisor veto prevents any links from being written.
							return internal.createLinks(linkTypeId, workspace, changeSet, resourceUris, comments, extraInfos, contentTypes, doBacklink, force, monitorHandle);
						}
					}, null
					);
					
					CreateLinksResult linksAddedResult = (CreateLinksResult)linksResult;
					result.getLinksAdded().addAll(linksAddedResult.getLinksAdded());
				}
				return result;
			}
		};
		// createLinks and deleteLinks share the same operation id and differ only in change type,
		// so one advisor set governs both.
		return (CreateLinksResult)advise("com.ibm.team.scm.server.modifyChangesetChangeRequest",
				changeSet, SaveClosedChangeSetOperationData.ChangeType.ADD_LINK, resourceUris,
				outerRunnable);
	}

	public void deleteLinks(final ILink[] links, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (links == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		for (int i=0; i<links.length; ++i) {
			if (links[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		
		// collect the URIs of all of the items whose link is being removed
		ArrayList<String> uris = new ArrayList<String>();
		// Only URI targets contribute to the advised resource list; item-reference targets and
		// null URIs are left out.
		for (ILink curLink : links) {
			IReference iRef = curLink.getTargetRef();
			if (iRef != null && iRef.isURIReference()) {
				URI uri = iRef.createURI();
				if (uri != null) {
					uris.add(uri.toString());
				}
			}
		}
		
		RepositoryRunnable outerRunnable = new RepositoryRunnable() {
			public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
				// delete the links in a nested transaction inside the advised operation
				runInTransaction(false, new IScmRunnable() {
					public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
							throws TeamRepositoryException {
						internal.deleteLinks(links, monitorHandle);
						return null;
					}
				}, null
				);
				return null;
			}
		};
		advise("com.ibm.team.scm.server.modifyChangesetChangeRequest",
				(IChangeSetHandle) ((IItemReference) links[0]
						.getSourceRef()).getReferencedItem(),
				SaveClosedChangeSetOperationData.ChangeType.REMOVE_LINK, uris
						.toArray(new String[uris.size()]), outerRunnable);
	}

	public IUpdateReport compareBaselineConfigurations(
			final IBaselineHandle[] sourceBaselines,
			final IBaselineHandle[] targetBaselines,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (sourceBaselines == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i = 0; i < sourceBaselines.length; ++i) {
			if (sourceBaselines[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		if (targetBaselines == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i = 0; i < targetBaselines.length; ++i) {
			if (targetBaselines[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
		Object result = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IUpdateReport result = internal.compareBaselineConfigurations(
						sourceBaselines, targetBaselines, syncTimes, monitorHandle);
				return result;
			}
		}, monitor);
		return (IUpdateReport)result;
	}

	public IUpdateReport compareWorkspaceConfigurations(
			final IWorkspaceHandle sourceWorkspace,
			final IWorkspaceHandle targetWorkspace, final IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (sourceWorkspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (targetWorkspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// A null component filter is allowed; only its entries are checked.
		if (componentsToConsider != null) {
			for (int i = 0; i < componentsToConsider.length; ++i) {
				if (componentsToConsider[i] == null) {
					throw new TeamRepositoryException(new IllegalArgumentException());
				}
			}
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		IUpdateReport result = (IUpdateReport)runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.compareWorkspaceConfigurations(sourceWorkspace, targetWorkspace, componentsToConsider, monitorHandle);
			}
		}, monitor);
		return result;
	}
	
	public IUpdateReport compareBaselineSetConfigurations(final IBaselineSetHandle sourceBaselineSet, final IBaselineSetHandle targetBaselineSet,
			final IComponentHandle[] componentsToConsider, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (sourceBaselineSet == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (targetBaselineSet == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (componentsToConsider != null) {
			for (int i = 0; i < componentsToConsider.length; ++i) {
				if (componentsToConsider[i] == null) {
					throw new TeamRepositoryException(new IllegalArgumentException());
				}
			}
		}
		IUpdateReport result = (IUpdateReport)runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.compareBaselineSetConfigurations(sourceBaselineSet, targetBaselineSet, componentsToConsider, monitorHandle);
			}
		}, monitor);
		return result;
	}

	public WorkspaceUpdateReportResult resume(final IWorkspaceHandle workspaceHandle, final int flags,
			final IChangeSetHandle[] suspended, final WorkspaceRefreshParameter currentState, 
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (suspended == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		// Streams cannot be resumed into, and only the owner or an admin may resume a workspace.
		assertNotStream(workspaceHandle, Messages.getString("ScmService.27")); //$NON-NLS-1$
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);
        Set suspendedChangeSetIds = new HashSet();
        for (int i=0; i<suspended.length; ++i) {
        	if (suspended[i] == null) {
    			throw new TeamRepositoryException(new IllegalArgumentException());
        	}
        	// A change set listed twice in the suspended array is rejected before any transaction
        	// starts.
        	if (!suspendedChangeSetIds.add(suspended[i].getItemId())) {
        		throw new TeamRepositoryException(Messages.getString("ScmService.28")); //$NON-NLS-1$
        	}
        }
        // a preflight (flag bit 1) runs in a read transaction, otherwise a write transaction is used
        final boolean preflight = (flags & 1) != 0;
        // A preflight runs read-only (true); a real resume needs a write transaction (false).
        final boolean transType = preflight;
        WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(transType, new ScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                WorkspaceUpdateReportResult result = internal.resume(workspaceHandle, flags, suspended, currentState, syncTimes, monitorHandle);
                return getUpdateReportAfterSave(result, workspaceHandle, preflight);
            }
        }, monitor);
        // Subcomponent conflicts are resolved only after a real resume has committed. A preflight
        // changes nothing, so there is nothing to resolve.
        if (!preflight) {
        	resolveSubcomponentConflicts(workspaceHandle, finalResult, monitor);
        }
		return finalResult;
	}

	public WorkspaceRefreshResult[] refreshWorkspaces(
			final WorkspaceRefreshParameter[] parameterArray, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (parameterArray == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Between 1 and 1024 workspaces per call, each with a non-null workspace.
		if (parameterArray.length < 1 || parameterArray.length > 1024) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (int i=0; i<parameterArray.length; ++i) {
			if (parameterArray[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (parameterArray[i].getWorkspace() == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		assertLicense("com.ibm.team.scm.readaccess.general");
		ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
		// The transaction type is read once before the loop and is not re-read between retries.
		int txnType = txnSvc.currentTransactionType();
		for (;;) {
			try {
		        Object finalResult = runInTransaction(true, new IScmRunnable() {
					public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
						return internal.refreshWorkspaces(
								parameterArray, monitorHandle);
					}
				}, monitor);
				return (WorkspaceRefreshResult[])finalResult;
			}
			catch(RetryableDatabaseException e) {
				// Only when the current transaction type is 1 is a retryable database failure
				// retried; in any other transaction type it propagates at once. The loop has no
				// bound, so it ends only on success or on another exception.
				if (txnType == 1) {
					continue;
				}
				throw e;
			}
		}
	}
	
	public IComponentHandle[] getComponentsContainingVersionable(final IWorkspaceHandle workspaceHandle, final IVersionableHandle versionableHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (versionableHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		final Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				// The monitor handle is not passed to the internal call here, unlike the other
				// delegations.
				IComponentHandle[] result = internal.getComponentsContainingVersionable(workspaceHandle, versionableHandle, syncTimes, null);
				return result;
			}
		}, monitor);
		return (IComponentHandle[])finalResult;
	}

	/**
	 * Saves the monitor through the internal service in a write transaction.
	 */
	private IRepositoryProgressMonitor doSaveProgress(final IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return runInTransaction(false, new IScmRunnable<IRepositoryProgressMonitor>() {
			public IRepositoryProgressMonitor run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.saveProgress(monitor);
			}
		}, null);
	}
	
	public IRepositoryProgressMonitor saveProgress(
			final IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		// Only a working copy of the monitor may be saved; anything else fails with an unchecked
		// exception rather than a TeamRepositoryException.
		if (!monitor.isWorkingCopy()) {
			throw new IllegalArgumentException();
		}
		
		// retry on stale data until the progress is saved
		boolean inTxn = getTransactionService().currentTransactionType() != 1;
        if (inTxn) {
			// A stale data failure is retried without limit and without delay. Any other exception
			// leaves the loop.
			for (;;) {
				try {
					return (IRepositoryProgressMonitor) getTransactionService().runInNewTransaction(
							false, new ITransactionRunnable<IRepositoryProgressMonitor>() {
						public IRepositoryProgressMonitor run() throws TeamRepositoryException {
							return doSaveProgress(monitor);
						}
					});
				} catch (StaleDataException e) {
				}
			}
        } else {
			for (;;) {
				try {
					return doSaveProgress(monitor);
				} catch (StaleDataException e) {
				}
			}
        }
	}

}
