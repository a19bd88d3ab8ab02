package com.ibm.team.scm.service.internal.projectmove;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.Versionable;

import java.io.DataOutputStream;
import java.util.List;

public interface IVersionableProjectMoveSourceHandlerHelperService {

	/**
	 * Writes every distinct content of the versionable as hash, length and bytes, ended by a -1
	 * marker; the target reads this with storeContentForVersionable.
	 */
	public void writeContentForVersionable(Versionable v, DataOutputStream dataOut) throws TeamRepositoryException;
	
	/**
	 * Return handles for a given history object and all predecessors, this could be a very large list
	 */
	public List<ChangeHistoryHandle> getHistoryAndAllPredecessors(ChangeHistoryHandle h) throws TeamRepositoryException;

	/**
	 * Return component owner if any
	 */
	public IAuditableHandle getComponentOwner(IComponentHandle c) throws TeamRepositoryException;
}
