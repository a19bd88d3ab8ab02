// Stand-in for the source-control API library: the plain implementation of
// BaselineHierarchyResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.internal.dto.BaselineHierarchyResult;

public class BaselineHierarchyResultImpl implements BaselineHierarchyResult {
    private IBaselineHierarchyNode root;

    @Override
    public void setRoot(IBaselineHierarchyNode value) {
        this.root = value;
    }
}
