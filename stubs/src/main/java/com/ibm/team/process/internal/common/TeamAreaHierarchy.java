// Stand-in for the host platform: the tree of team areas of a project area, as a copy taken from
// the project area's records (each team area with its parent, none for a root).
package com.ibm.team.process.internal.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.repository.common.UUID;

public class TeamAreaHierarchy implements ITeamAreaHierarchy {

    private final Set<ITeamAreaHandle> roots = new LinkedHashSet<ITeamAreaHandle>();
    private final Map<UUID, ITeamAreaHandle> parents = new HashMap<UUID, ITeamAreaHandle>();
    private final Map<UUID, Set<ITeamAreaHandle>> children = new HashMap<UUID, Set<ITeamAreaHandle>>();

    /** Adds a team area under {@code parent}, or as a root when the parent is null. */
    public void add(ITeamAreaHandle teamArea, ITeamAreaHandle parent) {
        if (parent == null) {
            roots.add(teamArea);
            return;
        }
        parents.put(teamArea.getItemId(), parent);
        children.computeIfAbsent(parent.getItemId(), k -> new LinkedHashSet<ITeamAreaHandle>()).add(teamArea);
    }

    public Set<ITeamAreaHandle> getRoots() {
        return Collections.unmodifiableSet(roots);
    }

    public Set<ITeamAreaHandle> getChildren(ITeamAreaHandle teamArea) {
        Set<ITeamAreaHandle> result = children.get(teamArea.getItemId());
        return result == null ? Collections.<ITeamAreaHandle>emptySet() : Collections.unmodifiableSet(result);
    }

    public ITeamAreaHandle getParent(ITeamAreaHandle teamArea) {
        return parents.get(teamArea.getItemId());
    }
}
