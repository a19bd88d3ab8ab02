// Stand-in for the source-control API library: data-transfer object LockSearchResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.ILockSearchResult;
import java.util.List;

public interface LockSearchResult extends ILockSearchResult {
    List<WorkspaceLocks> getStreamReports();
    void setOverLimit(boolean value);
}
