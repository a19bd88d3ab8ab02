// Stand-in for the source-control API library: the model side of
// the parent and child baselines of a baseline in a component hierarchy.
package com.ibm.team.scm.common.internal;

import java.util.List;

import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IBaselineHandle;

public interface HierarchyBaseline extends SimpleItem, HierarchyBaselineHandle {

    IBaselineHandle getParent();

    void setParent(IBaselineHandle value);

    List<IBaselineHandle> getChildren();
}
