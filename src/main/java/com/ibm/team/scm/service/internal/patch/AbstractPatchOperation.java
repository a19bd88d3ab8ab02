/*
 * Holds the workspace a port operation acts on and gives subclasses access to current-port and
 * queue storage. The two storage helpers are created lazily, once per operation, from the
 * transaction context, and creation failures become unchecked exceptions. Current ports are read
 * through the transaction context. Each save writes the stored row first and then updates the
 * context's cached copy, keeping the two in step.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.db.metadata.patch.CurrentPatchHelper;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

/**
 * This is a base class for many of the port operations. 
 *
 * @param <T>
 */
public abstract class AbstractPatchOperation<T> extends ScmServiceOperation {

	private final IWorkspaceHandle workspaceHandle;
	private CurrentPatchHelper currentPortHelper;
	private AcceptQueueHelper pendingPortHelper;

	public AbstractPatchOperation(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle) {
		super(rtc);
		this.workspaceHandle = workspaceHandle;
	}

	public IWorkspaceHandle getWorkspaceHandle() {
		return workspaceHandle;
	}

	/**
	 * Wraps InternalRepositoryException in a RuntimeException carrying the same message and cause,
	 * since the lazy getters below declare no checked exceptions.
	 */
	private static CurrentPatchHelper createCurrentPortHelperFor(ScmTransactionContext rtc) {
		try {
			return new CurrentPatchHelper(rtc);
		} catch (InternalRepositoryException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static AcceptQueueHelper createPendingPortHelperFor(ScmTransactionContext rtc) {
		try {
			return new AcceptQueueHelper(rtc);
		} catch (InternalRepositoryException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Synchronized so concurrent callers share a single helper instead of each building one; every
	 * later call returns the same instance.
	 */
	protected synchronized CurrentPatchHelper getCurrentPortHelper() {
		if (currentPortHelper == null)
			currentPortHelper = createCurrentPortHelperFor(rtc);
		return currentPortHelper;
	}

	protected synchronized AcceptQueueHelper getPendingPortHelper() {
		if (pendingPortHelper == null)
			pendingPortHelper = createPendingPortHelperFor(rtc);
		return pendingPortHelper;
	}

	/**
	 * Retrieve the {@link ComponentEntry} for this operation's {@link Workspace} and
	 * the inputted {@link IComponentHandle}.
	 * 
	 * @param component
	 *            {@link IComponentHandle}
	 * @return the {@link ComponentEntry}
	 * @throws TeamRepositoryException
	 *             if a {@link ComponentEntry} does not exist
	 */
	protected ComponentEntry getComponentEntry(IComponentHandle component) throws TeamRepositoryException {
		// The workspace is retrieved on every call; this class keeps no copy of it.
		Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
		return WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
	}

	protected ICurrentPatch getCurrentPort(IComponentHandle component) throws TeamRepositoryException {
		return rtc.fetchCurrentPort(workspaceHandle, component);
	}

	/**
	 * Both save methods write through the helper and then replace the cached port for the same
	 * workspace and component, taking the component from the port itself. They differ only in
	 * calling saveCurrentPort versus updateCurrentPort on the helper, and the cache is refreshed
	 * only if that write returns without an exception.
	 */
	protected void saveCurrentPort(ICurrentPatch currentPort) throws TeamRepositoryException {
		getCurrentPortHelper().saveCurrentPort(getWorkspaceHandle(), currentPort.getComponent(), currentPort);
		rtc.cacheCurrentPort(getWorkspaceHandle(), currentPort.getComponent(), currentPort);
	}

	protected void saveUpdatedCurrentPort(ICurrentPatch currentPort) throws TeamRepositoryException {
		getCurrentPortHelper().updateCurrentPort(getWorkspaceHandle(), currentPort.getComponent(), currentPort);
		rtc.cacheCurrentPort(getWorkspaceHandle(), currentPort.getComponent(), currentPort);
	}

}
