// Stand-in for the host platform: a handle to the details of a contributor.
package com.ibm.team.repository.common;

public interface IContributorDetailsHandle extends IAuditableHandle {
}
