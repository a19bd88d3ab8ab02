/*
 * Process override guarding operations on non-stream workspaces. validate first asserts a license,
 * wrapping a LicenseNotGrantedException in a localized message. It then fails when the workspace
 * is owned by a different contributor, unless admins are allowed and the caller holds the
 * JazzAdmins permission. Failure text names the workspace and both user ids, falling back to the
 * workspace name alone when a fetch fails.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;

public class WorkspaceOwnershipProcessOverride extends ProcessOverride {

    private final IWorkspace workspace;
    private final IContributorHandle loggedInContributor;
    private final AbstractScmService service;
    /**
     * True for both constructors that do not take it.
     */
    private final boolean allowAdmin;

    public WorkspaceOwnershipProcessOverride(AbstractScmService service, IWorkspace workspace,
            IContributorHandle loggedInContributor) {
        this(service, workspace, loggedInContributor, true);
    }

    public WorkspaceOwnershipProcessOverride(AbstractScmService service, IWorkspace workspace,
            IContributorHandle loggedInContributor, boolean allowAdmin) {
        this.service = service;
        this.workspace = workspace;
        this.loggedInContributor = loggedInContributor;
        this.allowAdmin = allowAdmin;
    }

    /**
     * Fetches the complete workspace before delegating, so the handle is resolved once at
     * construction and a failed fetch makes construction throw.
     */
    public WorkspaceOwnershipProcessOverride(AbstractScmService service,
            IWorkspaceHandle workspaceHandle, IContributorHandle loggedInContributor)
            throws TeamRepositoryException {
        this(service, (IWorkspace) service.getRepositoryItemServiceForScm().fetchItem(
            workspaceHandle, IRepositoryItemService.COMPLETE), loggedInContributor, true);
    }

    /**
     * Streams skip the override, so validate only runs for other workspaces.
     */
    public boolean shouldRun() {
        return !workspace.isStream();
    }

    public IOperationReport validate() throws TeamRepositoryException {
        // check license
        ILicenseService ls = service.getService(ILicenseService.class);
        try {
            ls.assertLicense("com.ibm.team.scm.server.createPersonalWorkspace"); //$NON-NLS-1$
        } catch (LicenseNotGrantedException e) {
            // The original exception is kept as the cause and its message is inserted into the
            // localized text.
            throw new LicenseNotGrantedException(NLS.bind(
                Messages.getString("WorkspaceOwnershipProcessOverride.LICENCE_ERROR"), e.getMessage()), e); //$NON-NLS-1$
        }

        // check ownership
        IAuditableHandle owner = workspace.getOwner();
        // An owner that is not an IContributorHandle skips the ownership check entirely.
        boolean isOwnedByContributor = owner instanceof IContributorHandle;
        if (isOwnedByContributor && !owner.sameItemId(loggedInContributor)) {
            try {
                // When admins are not allowed, the exception thrown here is caught below and a
                // freshly built one is thrown in its place.
                if (!allowAdmin) {
                    throwPermissionDenied();
                }
                IPermissionService perms = service.getPermissionService();
                // Example: owner A, caller B, allowAdmin true; B passes only if this assertion
                // succeeds, and otherwise the catch turns the failure into this override's own
                // message.
                perms.assertPermission("JazzAdmins"); //$NON-NLS-1$
            } catch (PermissionDeniedException e) {
                throwPermissionDenied();
            }
        }
        return null;
    }

    private void throwPermissionDenied() throws PermissionDeniedException {
        throw new PermissionDeniedException(getExceptionDescription());
    }

    protected String getExceptionDescription() {
        try {
            // Casting the fetched owner to IContributor relies on validate reaching here only when
            // the owner is a contributor handle.
            IContributor contributor = (IContributor) service.getRepositoryItemServiceForScm()
                .fetchItem(workspace.getOwner(), IRepositoryItemService.COMPLETE);

            IContributor you = (IContributor) service.getRepositoryItemServiceForScm().fetchItem(
                loggedInContributor, IRepositoryItemService.COMPLETE);

            return NLS.bind(Messages.getString("WorkspaceOwnershipProcessOverride.2"), //$NON-NLS-1$
                new Object[] { workspace.getName(), contributor.getUserId(), you.getUserId() }, new Object[0]);
        } catch (TeamRepositoryException e) {
            return NLS.bind(Messages.getString("WorkspaceOwnershipProcessOverride.1"), workspace.getName(), new Object[0]); //$NON-NLS-1$
        }
    }

}
