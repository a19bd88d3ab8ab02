// Stand-in for the source-control API library: a node of a component or baseline hierarchy: the
// component (or baseline) and its child nodes.
package com.ibm.team.scm.common.internal.subcomponents;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHierarchyNode;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;

public class HierarchyNode implements IComponentHierarchyNode, IBaselineHierarchyNode {

    private final IItemHandle item;
    private final List<IComponentHierarchyNode> children = new ArrayList<IComponentHierarchyNode>();

    public HierarchyNode(IItemHandle item) {
        this.item = item;
    }

    /** The component, or the component of the baseline. */
    public IComponentHandle getComponentHandle() {
        return item instanceof IBaseline ? ((IBaseline) item).getComponent() : (IComponentHandle) item;
    }

    public List<IComponentHierarchyNode> getChildren() {
        return children;
    }
}
