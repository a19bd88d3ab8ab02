// Stand-in for the host platform: the model side of a handle to a contributor.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;

public interface ContributorHandle extends AuditableHandle, IContributorHandle {
}
