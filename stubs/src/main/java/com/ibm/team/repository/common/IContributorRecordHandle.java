// Stand-in for the host platform: a handle to a contributor record.
package com.ibm.team.repository.common;

public interface IContributorRecordHandle extends IAuditableHandle {
}
