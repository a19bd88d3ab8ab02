package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a base class for port operations that want a workspace lock. This class encapsulates the process of locking and refreshing the workspace
 * and provides an abstract {@link #internalRun(IRepositoryProgressMonitorHandle)} method that sub-classes must implement in addition to {@link #getAffectedComponents()} 
 * which must return a list of components covering every component that the operation will affect. 
 * 
 * @param <T>
 */
public abstract class AbstractPatchOperationWithLocking<T> extends AbstractPatchOperation<T> {

	private final WorkspaceRefreshParameter currentState;
	private final ISynchronizationTimes[] syncTimes;

	public AbstractPatchOperationWithLocking(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes) {
		super(rtc, workspaceHandle);
		this.currentState = currentState;
		this.syncTimes = syncTimes;
	}

	@Override
	public T run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Subclass checks run before any read-only check or lock is taken.
		assertCanRun();
		
		Map<IWorkspaceHandle, Collection<IComponentHandle>> componentsToLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
		List<IComponentHandle> affectedComponents = getAffectedComponents();
		// Only this operation's workspace is locked, over exactly the components the subclass
		// reports. Components left out are not protected.
		componentsToLock.put(getWorkspaceHandle(), affectedComponents);		
		IReadOnlyModeService service = rtc.getServiceCalled().getService(IReadOnlyModeService.class);
		// Read-only mode is rejected before locking, so no locks are taken on a server that will
		// refuse the write.
		service.assertNotReadOnlyMode();
		// The change sets are computed here, before the lock is taken, so the current ports are
		// read while the components are still unlocked.
		rtc.lock(Collections.singleton(getWorkspaceHandle()), componentsToLock, Collections.EMPTY_MAP, getAffectedChangeSets(), null, null);		
		
		// The refresh baseline is captured after locking and before any change. It may be null,
		// and then no refresh result is attached.
		WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(getWorkspaceHandle(), currentState, affectedComponents, false, rtc);	
		// Sync times are validated under the lock, so the caller's view cannot go stale before
		// internalRun.
		ScmServiceInternal.validateSync(syncTimes, rtc);
		
		// Read access is checked on every affected component before any change is made.
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(getWorkspaceHandle(), affectedComponents.toArray(new IComponentHandle[affectedComponents.size()]));
		
		T result = internalRun(monitor);		
		if (parm != null && result instanceof WorkspaceOperationResult) {
			WorkspaceOperationResult wor = (WorkspaceOperationResult) result;
			// The refresh is attached only to results of type WorkspaceOperationResult. Other
			// result types skip it even when a baseline exists.
			wor.setRefreshResult(WorkspaceUtils.refresh(getWorkspaceHandle(), parm, affectedComponents, true, rtc));
		}
		return result;
	}

	protected void assertCanRun() throws TeamRepositoryException {
		// to be overridden
	}

	protected abstract T internalRun(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

	/**
	 * Derived classes may return the {@link IChangeSetHandle change sets} that must be locked
	 * before proceeding. 
	 * 
	 * @return the list of change sets affected by the operation.
	 */
	protected List<IChangeSetHandle> getAffectedChangeSets() throws TeamRepositoryException {
		return Collections.emptyList();
	}

	/**
	 * Derived classes must return a list of all the affected {@link IComponentHandle ComponentHandles} so that a lock can be aquired
	 * before proceding. 
	 * 
	 * @return the list of components affected by the operation.
	 */
	protected abstract List<IComponentHandle> getAffectedComponents();


	/**
	 * The report records the workspace time before any change. Callers must create it before they
	 * start changing anything.
	 */
	protected UpdateReport createUpdateReport() throws TeamRepositoryException {
		Workspace workspace = WorkspaceUtils.retrieve(getWorkspaceHandle(), rtc);
		UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		updateReport.setStateBefore(workspace.getTime());
		return updateReport;
	}


}
