// Stand-in for the source-control API library: data-transfer object ILockSearchResult.
package com.ibm.team.scm.common.dto;

import java.util.List;

public interface ILockSearchResult {
    List<IStreamLockReport> getReports();
}
