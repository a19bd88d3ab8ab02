// Stand-in for the source-control API library: data-transfer object BaselineHierarchyResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.IBaselineHierarchyResult;

public interface BaselineHierarchyResult extends IBaselineHierarchyResult {
    void setRoot(IBaselineHierarchyNode value);
}
