// Stand-in for the source-control API library: data-transfer object ConsolidatedParentPathInfo.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.dto.IConsolidatedParentPathInfo;

public interface ConsolidatedParentPathInfo extends IConsolidatedParentPathInfo {
    void setBestPathIndex(int value);
    void setPathInContext(boolean value);
}
