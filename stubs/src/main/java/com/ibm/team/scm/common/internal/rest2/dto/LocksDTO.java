// Stand-in for the source-control API library: the locks found by a REST lock search, with the lock
// time of the contributor asked about.
package com.ibm.team.scm.common.internal.rest2.dto;

import java.util.List;

public interface LocksDTO {

    long getContributorLockTime();

    void setContributorLockTime(long contributorLockTime);

    List<WorkspaceLocksDTO> getWorkspaceLocksDTO();
}
