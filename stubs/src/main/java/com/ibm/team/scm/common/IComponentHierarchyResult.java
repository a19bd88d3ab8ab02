// Stand-in for the source-control API library: the component hierarchies of a workspace: their
// roots, every component in them by id, and the subcomponents of each.
package com.ibm.team.scm.common;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.UUID;

public interface IComponentHierarchyResult {

    List<IComponentHierarchyNode> getRoots();

    Map<UUID, IComponentHandle> getFlattenedElementsMap();

    Map<UUID, Collection<IComponentHandle>> getParentToChildrenMap();
}
