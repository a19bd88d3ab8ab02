// Stand-in for the source-control API library: a component in a component hierarchy, with its
// subcomponents.
package com.ibm.team.scm.common;

import java.util.List;

public interface IComponentHierarchyNode {

    IComponentHandle getComponentHandle();

    List<IComponentHierarchyNode> getChildren();
}
