// Stand-in for the source-control API library: data-transfer object IVersionableLock.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IVersionableLock {
    IContributorHandle getContributor();
    IVersionableHandle getVersionable();
}
