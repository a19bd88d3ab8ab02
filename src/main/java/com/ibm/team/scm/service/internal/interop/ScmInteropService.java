/*
 * ScmService variant that relaxes two checks: an empty action skips assertAllPermissions entirely,
 * and the workspace ownership-or-admin check does nothing. A null action throws a
 * NullPointerException from equals.
 */
package com.ibm.team.scm.service.internal.interop;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.internal.ScmService;

public class ScmInteropService extends ScmService implements IScmInteropService 
{

	@Override
	protected void assertAllPermissions(IWorkspaceHandle workspaceHandle,
			String action) throws TeamRepositoryException
	{
		// an empty action skips the workspace permission checks
		if (action.equals(""))  //$NON-NLS-1$
			return;

		super.assertAllPermissions(workspaceHandle, action);
	}

	@Override
	protected void assertWorkspaceOwnershipOrAdmin(IWorkspaceHandle workspaceHandle)
		throws TeamRepositoryException
	{
		// No Op
	}

}
