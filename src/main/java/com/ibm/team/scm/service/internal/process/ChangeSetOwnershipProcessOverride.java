package com.ibm.team.scm.service.internal.process;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerProviderFactory;

/**
 * Ownership override for a change set. It decides whether the ownership-transfer check applies,
 * based on the change set's process area and whether it is active.
 */
public class ChangeSetOwnershipProcessOverride extends OwnershipProcessOverride {
	private final IChangeSet changeSet;

	/**
	 * @param service
	 * @param kind
	 * @param changeSet changeSet whose ownership is being changed
	 * @param loggedInContributor the logged in contributor making the ownership transfer
	 * @param owner the new owner
	 */
	public ChangeSetOwnershipProcessOverride(AbstractScmService service, String kind, IChangeSet changeSet,
			IContributorHandle loggedInContributor, IContributorHandle owner) {
		super(service, kind, loggedInContributor, owner);
		this.changeSet = changeSet;
	}

	@Override
	public boolean shouldRun() {

		//ownership transfer is only checked for changesets that are in process
		try {
			// Only change sets that belong to a process area and are no longer active skip the
			// check. If the process area lookup fails, the check still runs.
			IProcessAreaHandle pa = ProcessUtils.getProcessArea(changeSet, 
					new ServerProviderFactory(getScmService(),
							getScmService().getRepositoryItemServiceForScm()).getItemProvider());
			if (pa != null) {
				if (!changeSet.isActive()) {
					return false;
				}
			}
		}catch (TeamRepositoryException e){
			return true;
		}
		return true;
	}

}
