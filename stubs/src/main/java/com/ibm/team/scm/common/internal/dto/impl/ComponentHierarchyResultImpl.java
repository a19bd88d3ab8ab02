// Stand-in for the source-control API library: the plain implementation of
// ComponentHierarchyResult; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyResult;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ComponentHierarchyResultImpl implements ComponentHierarchyResult {
    private final List<IComponentHierarchyNode> roots = new ArrayList<>();

    /** @return the root nodes of the hierarchies (a live list) */
    public List<IComponentHierarchyNode> getRoots() {
        return roots;
    }

    /** @return every component below the roots (roots included), by id */
    public Map<UUID, IComponentHandle> getFlattenedElementsMap() {
        Map<UUID, IComponentHandle> result = new LinkedHashMap<>();
        for (Map.Entry<IComponentHandle, List<IComponentHandle>> entry : walk().entrySet()) {
            result.put(entry.getKey().getItemId(), entry.getKey());
        }
        return result;
    }

    /** @return the child components of every component below the roots (empty for leaves), by parent id */
    public Map<UUID, Collection<IComponentHandle>> getParentToChildrenMap() {
        Map<UUID, Collection<IComponentHandle>> result = new LinkedHashMap<>();
        for (Map.Entry<IComponentHandle, List<IComponentHandle>> entry : walk().entrySet()) {
            result.put(entry.getKey().getItemId(), entry.getValue());
        }
        return result;
    }

    private Map<IComponentHandle, List<IComponentHandle>> walk() {
        Map<IComponentHandle, List<IComponentHandle>> result = new LinkedHashMap<>();
        Map<UUID, Boolean> seen = new HashMap<>();
        for (IComponentHierarchyNode root : roots) {
            walk(root, seen, result);
        }
        return result;
    }

    private static void walk(IComponentHierarchyNode node, Map<UUID, Boolean> seen, Map<IComponentHandle, List<IComponentHandle>> result) {
        IComponentHandle component = node.getComponentHandle();
        if (seen.put(component.getItemId(), Boolean.TRUE) != null) {
            return;
        }
        List<IComponentHandle> children = new ArrayList<>();
        result.put(component, children);
        for (IComponentHierarchyNode child : node.getChildren()) {
            children.add(child.getComponentHandle());
            walk(child, seen, result);
        }
    }
}
