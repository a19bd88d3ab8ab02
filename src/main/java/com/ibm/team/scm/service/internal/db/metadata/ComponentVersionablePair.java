/*
 * Immutable key that pairs a component UUID with a versionable UUID for hash maps and sorted
 * collections. Equality, hashing and ordering all use both IDs.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.UUID;

public final class ComponentVersionablePair implements Comparable<ComponentVersionablePair> {

    public final UUID componentId;
    public final UUID versionableId;
    
    /**
     * A null ID of either kind is rejected here, so equals, hashCode and compareTo never need null
     * checks.
     */
    public ComponentVersionablePair(UUID componentId, UUID versionableId) {
        if (versionableId == null)
            throw new IllegalArgumentException();
        if (componentId == null)
            throw new IllegalArgumentException();
        this.componentId = componentId; 
        this.versionableId = versionableId;
    }
    
    @Override
    public int hashCode() {
       // XOR of the two hashes, so a pair and its swapped counterpart hash alike while still being
       // unequal.
       return versionableId.hashCode() ^ componentId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof ComponentVersionablePair))
            return false;
        ComponentVersionablePair other = (ComponentVersionablePair)obj;
        if (other.versionableId.equals(versionableId) && other.componentId.equals(componentId))
            return true;
        return false;
    }



    /**
     * Sorts by component first and then by versionable, so all pairs of one component sort next to
     * each other.
     */
    public int compareTo(ComponentVersionablePair other) {
        final int cs = componentId.compareTo(other.componentId);
        if (cs == 0)
            return versionableId.compareTo(other.versionableId);
        return cs;
    }
}
