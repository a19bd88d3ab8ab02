// Stand-in for the host platform: the model side of 
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorRecordHandle;

public interface ContributorRecordHandle extends AuditableHandle, IContributorRecordHandle {
}
