// Stand-in for the host platform: a handle to a contributor (a user of the repository).
package com.ibm.team.repository.common;

public interface IContributorHandle extends IAuditableHandle {
}
