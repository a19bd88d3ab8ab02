// Stand-in for the source-control API library: the plain implementation of LocksDTO, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest2.dto.LocksDTO;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspaceLocksDTO;
import java.util.ArrayList;
import java.util.List;

public class LocksDTOImpl implements LocksDTO {

    private long contributorLockTime;
    private final List<WorkspaceLocksDTO> workspaceLocksDTO = new ArrayList<WorkspaceLocksDTO>();

    public long getContributorLockTime() {
        return contributorLockTime;
    }

    public void setContributorLockTime(long contributorLockTime) {
        this.contributorLockTime = contributorLockTime;
    }

    public List<WorkspaceLocksDTO> getWorkspaceLocksDTO() {
        return workspaceLocksDTO;
    }
}
