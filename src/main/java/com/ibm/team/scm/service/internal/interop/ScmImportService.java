/*
 * Imports change sets into SCM workspaces on the server and finishes them afterwards. A change set
 * is imported by creating it, committing content into it and closing it with a caller-supplied
 * time. A baseline can then be taken of a component, and an existing change set can be closed. The
 * public methods check their arguments, reject streams and then do the work inside
 * runInTransaction. Each transaction locks the workspace, builds a refresh parameter from the
 * caller's currentState, runs the operations and returns items together with a refresh result
 * computed from that parameter.
 */
package com.ibm.team.scm.service.internal.interop;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmImportService;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceImportResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmService;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmImportService extends ScmService implements IScmImportService {

	/**
	 * Imports one change set into a component of a workspace and returns the closed change set,
	 * the commit report and a workspace refresh. Workspace, component, parameter and contributor
	 * are required; a null one is reported as a TeamRepositoryException wrapping
	 * IllegalArgumentException.
	 */
	public WorkspaceImportResult importChangeSet(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final String changeSetComment,
			final ICommitParameter parameter, final long creationTime, final IContributorHandle contributor, final WorkspaceRefreshParameter currentState,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (componentHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parameter == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (contributor == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkValidTransaction(5);

		// Acting for a contributor other than the authenticated one needs the JazzAdmins
		// permission; importing as oneself does not.
		if (contributor != null && !contributor.sameItemId(getAuthenticatedContributor())) {
			IPermissionService perms = getService(IPermissionService.class);
			perms.assertPermission("JazzAdmins"); //$NON-NLS-1$
		}
		assertNotStream(workspaceHandle, Messages.getString("ScmImportService.0")); //$NON-NLS-1$
		
		return doImport(
			workspaceHandle, componentHandle, changeSetComment,
			parameter, creationTime, contributor, currentState, monitor);
	}


	/**
	 * Runs create, commit and close in one transaction, and passes its own validator so history
	 * checks can be limited to the new change set.
	 */
	private WorkspaceImportResult doImport(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle componentHandle, final String changeSetComment, final ICommitParameter parameter, final long creationTime,
			final IContributorHandle contributor, final WorkspaceRefreshParameter currentState,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Locals captured by the anonymous classes must be final, so this set acts as a mutable
		// flag shared by run and validate. It collects the booleans returned by the commit and
		// close steps; for example, commit false and close true give {false, true}, and
		// contains(true) then selects full validation.
		final Set<Boolean> fullValidation = new HashSet<Boolean>(2);
		// Carries the created change set from run to validate; validate reads its first element,
		// so run must have added it before validation.
		final Set<IChangeSetHandle> cset = new HashSet<IChangeSetHandle>();
		return (WorkspaceImportResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				// Lock workspace
				List<IComponentHandle> components = Collections.singletonList(componentHandle);
				// Only the one component of the workspace is locked, and this happens before the
				// refresh parameter is read so that the state cannot change in between.
				rtc.lock(null, Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST, null, null);
				// Built once, before any change, and reused by the final refresh.
				WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
				
				// Check ownership
				assertWorkspaceOwnershipOrAdmin(workspaceHandle);
				
				// Create and close a change set
				CreateChangeSetOperation createCsOp = new CreateChangeSetOperation(workspaceHandle, componentHandle,
						changeSetComment, false, HistoricEntry.OperationKind.IMPORT_CHANGE_SET, rtc);
				// The new change set starts open; its handle is written into the caller's
				// parameter, which therefore has to be a CommitParameter or the cast fails.
				IChangeSetHandle cs = (IChangeSetHandle) ((WorkspaceItemResult)createCsOp.run(monitor)).getItem();
				((CommitParameter)parameter).setChangeSet(cs);
				
				// Commits the caller's single parameter into the change set just created.
				CommitOperation commitOp = new CommitOperation(workspaceHandle, new ICommitParameter[] {parameter}, rtc);
				CommitOperation.Result commitResult = commitOp.run(monitor);
				
				// The commit can ask for the whole history to be validated instead of only this
				// change set.
				fullValidation.add(commitResult.validateAllHistory());

				// The change set is fetched again because the commit changed it. The close uses
				// creationTime as the timestamp for this change set's id, along with the given
				// contributor.
				CloseChangeSetsOperation closeOp = new CloseChangeSetsOperation(workspaceHandle, Collections.singletonList(rtc.fetchLatest(cs)),
						Collections.singletonMap(cs.getItemId(), new Timestamp(creationTime)), contributor, rtc, true, true, HistoricEntry.OperationKind.IMPORT_CHANGE_SET);
				// The close step can also ask for full validation.
				fullValidation.add(closeOp.run(monitor));
				
				WorkspaceImportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceImportResult();
				// Fetched after the close, so the result holds the closed state.
				ChangeSet changeSet = rtc.fetchLatest(cs);
				cset.add(cs);
				result.setItem(changeSet);
				result.setReport(commitResult.getReport());
				result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
				return new AbstractScmService.ImportResultAfterSave(result);
			}
		}, new AbstractScmService.ITransactionValidator() {

			@Override
			public void validate(ScmTransactionContext rtc) throws TeamRepositoryException {
				// If either step asked for full validation, the default validator checks
				// everything and the narrow check is skipped.
				if (fullValidation.contains(true)) {
					defaultValidator.validate(rtc);
					return;
				}
				// validate only the imported change set
				StringBuilder errors = new StringBuilder();
				// Otherwise only the imported change set is checked against the latest state of
				// its component.
				IChangeSet cs = rtc.fetchLatest(cset.iterator().next());
				IScmHistoryValidationService service = getService(IScmHistoryValidationService.class);
				errors.append(service.validateChangeSet(cs, rtc.fetchLatest(componentHandle), monitor));
				// Any error text fails the transaction; it is logged and thrown as a
				// TeamRepositoryException around an IllegalStateException.
				if (errors.toString().length() != 0) {
					IllegalStateException ise = new IllegalStateException(errors.toString());
					rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
					throw new TeamRepositoryException(ise);
				}
			}
		}, monitor);
	}
	
	
	/**
	 *  Create a baseline for a component that does not have any subcomponents associated with them. 
	 * @param workspaceHandle workspaceHandle of baseline
	 * @param componentHandle componentHandle of baseline
	 * @param name Name for baseline
	 * @param currentState current refresh state
	 * @param rtc transaction conext
	 * 
	 * @return WorkspaceItemListResult.  First item is the Baseline
	 * 
	 * 
	 */
	private static  WorkspaceItemListResult createBaseline(
			final IWorkspaceHandle workspaceHandle,final IComponentHandle componentHandle,final String name,final String comment,
			final WorkspaceRefreshParameter currentState, ScmTransactionContext rtc) throws TeamRepositoryException{
		// Locks only this component, using the same map for both lock arguments.
		List<IComponentHandle> components = Collections.singletonList(componentHandle);
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, components);
		rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, null);
		WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
		
		// The component has to be in the workspace; otherwise ComponentNotInWorkspaceException is
		// thrown.
		ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
		if (ce == null) {
			throw new ComponentNotInWorkspaceException(Messages.getString("ScmImportService.2")); //$NON-NLS-1$
		}
		// The change sets still active on the component's history graph node go into the baseline
		// and are also returned.
		List<ChangeSet> active = rtc.fetchLatest(HistoryGraphUtil.activeChangeSetHandles(rtc, ce.getHistoryGraphNode()));
		List<IChangeSet> actives = new ArrayList<IChangeSet>(active);
		Baseline b = BaselineUtils.createBaseline(ce, name, comment, true, true, false, actives, HistoricEntry.OperationKind.CREATE_POST_IMPORT_BASELINE, rtc);
		WorkspaceRefreshResult r = WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);
		WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		result.setRefreshResult(r);
		// The baseline is always the first item, followed by the active change sets fetched again
		// after the baseline was created.
		result.getItems().add(b);
		result.getItems().addAll(rtc.fetchLatest(actives));
		return result;
	}
	
	/**
	 *  Create a baseline for a component that with associated subcomponents. 
	 * @param workspaceHandle workspaceHandle of baseline
	 * @param componentHandle componentHandle of baseline
	 * @param name Name for baseline
	 * @param currentState current refresh state
	 * @param rtc transaction conext
	 * 
	 * @return WorkspaceItemListResult.  First item is the Baseline
	 * 
	 * 
	 */
	private static WorkspaceItemListResult createBaselineHierarchy(
			final IWorkspaceHandle workspaceHandle,final IComponentHandle componentHandle,final String name, final String comment,
			final WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor, ScmTransactionContext rtc)
			throws TeamRepositoryException{

		Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
		// Uses a null component list for the workspace, so the lock and the refresh parameter
		// below are not limited to one component.
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, null);
		rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked);
		WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, null, false, rtc);

		ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
		if (ce == null) {
			throw new ComponentNotInWorkspaceException(Messages.getString("ScmImportService.2")); //$NON-NLS-1$
		}
		List<ChangeSet> active = rtc.fetchLatest(HistoryGraphUtil.activeChangeSetHandles(rtc, ce.getHistoryGraphNode()));
		List<IChangeSet> actives = new ArrayList<IChangeSet>(active);
		// createBaselineHierarchy fills this map, keyed by UUID, with the components it took
		// baselines of; only those components are refreshed.
		Map<UUID,IComponentHandle> componentsForBaselines = new HashMap<UUID,IComponentHandle>();
		Baseline b = BaselineUtils.createBaselineHierarchy(
				workspaceHandle, componentHandle, name, comment, currentState,
				monitor, actives, HistoricEntry.OperationKind.CREATE_POST_IMPORT_BASELINE, rtc, componentsForBaselines);
		List<IComponentHandle> baselineComponentsList = new ArrayList<IComponentHandle>();
		baselineComponentsList.addAll(componentsForBaselines.values());
		WorkspaceRefreshResult r = WorkspaceUtils.refresh(workspaceHandle, parm, baselineComponentsList, true, rtc);
		WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		result.setRefreshResult(r);
		// Same layout as createBaseline: the top baseline comes first, then the refetched active
		// change sets.
		result.getItems().add(b);
		result.getItems().addAll(rtc.fetchLatest(actives));
		return result;
	}

	/**
	 * Creates a baseline after an import. Workspace and component are required, sync times are
	 * checked before the transaction starts, and streams are rejected.
	 */
	public WorkspaceItemListResult createPostImportBaseline(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle,
			final String name, final String comment, final WorkspaceRefreshParameter currentState,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (componentHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmImportService.1")); //$NON-NLS-1$
		return (WorkspaceItemListResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				WorkspaceItemListResult result;
				// A component with subcomponents gets a baseline hierarchy; any other component
				// gets a single baseline.
				if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, componentHandle, rtc)) {
					result = createBaselineHierarchy(workspaceHandle, componentHandle, name, comment, currentState, monitor, rtc);	
				} else {
					result = createBaseline(workspaceHandle, componentHandle, name, comment, currentState, rtc);
				}
				return result;
			}
		}, monitor);
	}
	
	/**
	 * Closes an existing change set in a workspace, stamping it with creationTime and the given
	 * contributor. The null checks and the JazzAdmins rule for acting as another contributor are
	 * the same as in importChangeSet.
	 */
	public WorkspaceItemListResult closeChangeSet(final IWorkspaceHandle workspaceHandle, final IChangeSetHandle changeSetHandle,
			final long creationTime, final IContributorHandle contributor, final WorkspaceRefreshParameter currentState,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (changeSetHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (contributor == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkValidTransaction(5);

		if (contributor != null && !contributor.sameItemId(getAuthenticatedContributor())) {
			IPermissionService perms = getService(IPermissionService.class);
			perms.assertPermission("JazzAdmins"); //$NON-NLS-1$
		}
		assertNotStream(workspaceHandle, Messages.getString("ScmImportService.0")); //$NON-NLS-1$
		
		return doCloseChangeSet(
			workspaceHandle, changeSetHandle,
			creationTime, contributor, currentState, syncTimes, monitor);
	}


	private WorkspaceItemListResult doCloseChangeSet(final IWorkspaceHandle workspaceHandle, final IChangeSetHandle changeSetHandle,
			final long creationTime, final IContributorHandle contributor,
			final WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		// Filled with the close step's validation flag, but this transaction is run without a
		// custom validator.
		final Set<Boolean> fullValidation = new HashSet<Boolean>();
		
		return (WorkspaceItemListResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				
				List<IComponentHandle> components = null;
				try {
					// Locks the workspace components that the change set touches and returns them
					// for the read check and the refresh.
					components = ScmServiceInternal.lockComponentsForChangeSetsAndSuspendedSetIfNecessary(rtc, workspaceHandle, true,
							changeSetHandle);
				} catch (ComponentNotInWorkspaceException e) {
					// check if component is nil because change set is closed
					IChangeSet cs = ChangeSetUtils.validateChangeSetComponentsInWorkspace(workspaceHandle, new IChangeSetHandle[]{changeSetHandle}, rtc);
					// A change set returned here means the lock failed because the change set is
					// already complete, so a COMPLETED_CHANGE_SET error is raised; otherwise the
					// original exception is passed on.
					if (cs != null) {
						throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("CloseChangeSetsOperation.0"), cs);  //$NON-NLS-1$
					} else {
						throw e;
					}
				}

				// The caller needs read access to every component that was locked.
				checkReadAccess(rtc, workspaceHandle, components.toArray(new IComponentHandle[components.size()]));

				WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components,
						true, rtc);
				
				// Sync times are checked inside the transaction, after locking;
				// createPostImportBaseline checks them before its transaction begins.
				validateSyncTimes(syncTimes);
				// Closes only this change set, keyed by its item id with creationTime as its
				// timestamp.
				CloseChangeSetsOperation closeOp = new CloseChangeSetsOperation(workspaceHandle, Collections.singletonList(rtc.fetchLatest(changeSetHandle)),
						Collections.singletonMap(changeSetHandle.getItemId(), new Timestamp(creationTime)), contributor, rtc, true, true, HistoricEntry.OperationKind.IMPORT_CHANGE_SET);
				fullValidation.add(closeOp.run(monitor));
				
				WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
				// Returns the change set as it stands after the close, followed by a refresh of
				// the locked components.
				result.getItems().add(rtc.fetchLatest(changeSetHandle));
				result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
				return new AbstractScmService.ItemListCurrentsResultAfterSave(result);
			}
		}, monitor);
	}

}
