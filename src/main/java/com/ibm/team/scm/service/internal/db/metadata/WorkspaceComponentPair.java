/*
 * Value key joining a workspace id and a component id, neither of which may be null, with
 * equality, hashing and ordering all based on both ids; it serves as the cache key for the
 * component entry policy and is turned into a string by the serializer.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.UUID;

public final class WorkspaceComponentPair implements Comparable<WorkspaceComponentPair> {
    public final UUID workspaceId;
    public final UUID componentId;

    public WorkspaceComponentPair(UUID workspaceId, UUID componentId) {
        if(workspaceId == null) throw new IllegalArgumentException();
        if(componentId == null) throw new IllegalArgumentException();
        this.workspaceId = workspaceId;
        this.componentId = componentId;
    }

    @Override
    public int hashCode() {
        // XOR of both hashes stays consistent with equals, since equal pairs have equal ids;
        // swapping the two ids gives the same hash.
        return workspaceId.hashCode() ^ componentId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof WorkspaceComponentPair))
            return false;
        WorkspaceComponentPair other = (WorkspaceComponentPair) obj;
        if(other.workspaceId.equals(workspaceId) && other.componentId.equals(componentId))
            return true;
        return false;
    }

    @Override
    public int compareTo(WorkspaceComponentPair other) {
        // Orders by workspace id first, then by component id, so the ordering agrees with equals.
        int ws = workspaceId.compareTo(other.workspaceId);
        if(ws == 0)
            return componentId.compareTo(other.componentId);
        else
            return ws;
    }

}
