/*
 * Looks up the current patch of each given component in one workspace. It returns them in an array
 * whose positions match the components array, and it writes nothing.
 */
package com.ibm.team.scm.service.internal.patch;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

public class FetchCurrentPatchesOperation extends AbstractPatchOperation<ICurrentPatch[]> {

	private IComponentHandle[] components;
	
	public FetchCurrentPatchesOperation(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle, IComponentHandle[] components) {
		super(rtc, workspaceHandle);
		this.components = components;
	}

	public ICurrentPatch[] run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// There is one slot per component, at the same index. An empty components array gives an
		// empty result.
		ICurrentPatch[] result = new ICurrentPatch[components.length];
		for (int i = 0; i < components.length; i++) {
			IComponentHandle component = components[i];
			result[i] = rtc.fetchCurrentPort(getWorkspaceHandle(), component);
		}
		return result;
	}

}
