/*
 * Decides whether the caller may read a batch of SCM managed items for the repository's component
 * permission check. The array and each element are first checked for null. If the client cannot
 * handle symbolic links, the items of every change set's changes are also checked. The built-in
 * admin or a caller in the JazzAdmins role gets an all-true result. Otherwise a validator is taken
 * from the ReadAccessUtils factory for the current transaction context, and it validates the items
 * inside a transaction.
 */
package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.IComponentPermissionParticipant;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;

public class ScmPermissionParticpantExtensionService extends AbstractScmService implements IComponentPermissionParticipant
{
    public ScmPermissionParticpantExtensionService() {
    }

    public boolean[] isAuthorizedItems(final IManagedItem[] items) throws TeamRepositoryException {
        // A null array is rejected as an IllegalArgumentException wrapped in
        // TeamRepositoryException.
        if (items == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // This runs before the admin shortcut, so admins also get the null-element and
        // symbolic-link checks.
        checkCompatability(items);
        
        if (checkAdmin()) {
            // The result has one true entry per item, so its length matches the input.
            return ReadAccessUtils.createTrueArray(items.length);
        }
        return (boolean[]) runInTransaction(true, new IScmTransactionContextRunnable() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
            	// The validator is bound to this transaction's context, so its reads happen inside
            	// the transaction.
            	IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            	return validator.validateManagedItems(items);
            }
        }, null);
    }
    
    private boolean checkAdmin() {
        // if the logged in contributor is the built-in admin - allow
        UUID loggedInContributorId = getAuthenticatedContributor().getItemId();
        // The built-in admin is recognised by its fixed contributor id.
        if (loggedInContributorId.equals(Contributor.ADMIN_UUID)) {
            return true;
        }
        
        // if we are calling as an admin - allow all access
        ITeamServiceContext context = TeamServiceContext.getCurrent();
        // Any other caller is treated as an admin only when the service context puts them in the
        // JazzAdmins role.
        return context.isUserInRole("JazzAdmins");
    }
    
    private void checkCompatability(IManagedItem[] items) throws TeamRepositoryException
    {
        // If the client is old, we must disallow symbolic links.
        boolean supportSymbLink = CompatibilityUtil.clientSupportsSymbolicLinks();
        for(IItem element : (IItem[])items)
        {
            // The null test comes before the symbolic-link shortcut, so every element is checked
            // for null whatever the client supports.
            if (element == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
            
            if (supportSymbLink)
                // No need to check
                continue; 

            // Only change sets are inspected, and each change's versionable is passed to
            // CompatibilityUtil.checkItems, which may throw for items an old client cannot handle.
            if (element instanceof IChangeSet)
            {
                for(IChange c : ((IChangeSet) element).changes())
                {
                    IVersionableHandle item = c.item();
                    CompatibilityUtil.checkItems(item);
                }
            }
        }
    }

	/**
	 * Returns false: administrators are not given implicit access to fetch SCM managed items.
	 * @see com.ibm.team.repository.service.IComponentPermissionParticipant#allowAdminsToFetchItems()
	 */
	public boolean allowAdminsToFetchItems() {
		return false;
	}
}
