/*
 * A process override that restricts an operation to the owner of something of the given kind.
 * validate throws PermissionDeniedException unless the logged-in contributor has the same item id
 * as the owner. shouldRun decides whether the override applies: it returns false only when an item
 * was supplied and a process area was found for it. Failure text is built by fetching both
 * contributors for their user ids, with a shorter message naming only the kind when a fetch fails.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerProviderFactory;

public class OwnershipProcessOverride extends ProcessOverride {

    private final IContributorHandle loggedInContributor;
    private final IContributorHandle owner;
    private final AbstractScmService service;
    private final String kind;
    /**
     * Set only by the five-argument constructor; it stays null with the four-argument one, which
     * makes shouldRun return true.
     */
    private IManagedItem item;

    public OwnershipProcessOverride(AbstractScmService service, String kind,
            IContributorHandle loggedInContributor, IContributorHandle owner) {
        this.service = service;
        this.kind = kind;
        this.loggedInContributor = loggedInContributor;
        this.owner = owner;
    }

    public OwnershipProcessOverride(AbstractScmService service, String kind, IManagedItem item,
            IContributorHandle loggedInContributor, IContributorHandle owner) {
        this(service, kind, loggedInContributor, owner);
        this.item = item;
    }

    public boolean shouldRun() {

        if (item != null) {
            try {
                // A new item provider is built on each call from this service and its repository
                // item service.
                IProcessAreaHandle pa = ProcessUtils.getProcessArea(item,
                    new ServerProviderFactory(getScmService(), getScmService()
                        .getRepositoryItemServiceForScm()).getItemProvider());
                if (pa == null) {

                    // managed item is not in a process area, don't bypass the process advisor
                    return true;
                } else

                    // managed item is in a process area, bypass the process advisor
                    return false;
            } catch (TeamRepositoryException e) {

                // the process area could not be determined
                return true;
            }
        }

        // no item to look up, don't bypass the process advisor
        return true;
    }

    /**
     * Compares item ids only, and returns a null report when the ids match.
     */
    public IOperationReport validate() throws TeamRepositoryException {
        if (!owner.sameItemId(loggedInContributor)) {
            throw new PermissionDeniedException(getExceptionDescription());
        }
        return null;
    }

    /**
     * Message arguments are ordered as kind, owner user id, logged-in user id. A
     * TeamRepositoryException from either complete fetch switches to the message that takes only
     * the kind.
     */
    protected String getExceptionDescription() {
        try {
            IContributor contributor = (IContributor) service.getRepositoryItemServiceForScm()
                .fetchItem(owner, IRepositoryItemService.COMPLETE);

            IContributor you = (IContributor) service.getRepositoryItemServiceForScm().fetchItem(
                loggedInContributor, IRepositoryItemService.COMPLETE);

            return NLS.bind(Messages.getString("OwnershipProcessOverride.2"), //$NON-NLS-1$
                new Object[] { kind, contributor.getUserId(), you.getUserId() }, new Object[0]);
        } catch (TeamRepositoryException e) {
            return NLS.bind(Messages.getString("OwnershipProcessOverride.3"), kind, new Object[0]); //$NON-NLS-1$
        }
    }

    /**
     * @return the service
     */
    protected AbstractScmService getScmService() {
        return service;
    }
}
