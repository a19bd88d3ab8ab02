/*
 * Keeps versionables keyed by their own state id and answers name and parent lookups for a known
 * state, failing at once on an unknown one. Single versionables enter through store(IVersionable),
 * which goes through the checked put, while storing a collection of query records is not
 * supported.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * A table from state id to versionable, answering name and parent lookups.
 */
public class StateMap extends HashMap<UUID, Versionable> implements IVersionablePropertyCache {
    private static final long serialVersionUID = 8043695506534173296L;

    public StateMap(int size) {
        super(size);
    }
    
    public StateMap() {
    }
    
    @Override
    public Versionable put(UUID key, Versionable value) {
        // A null value may be stored under any key. Otherwise the key must equal the value's state
        // id, so a versionable can never be filed under another state.
        if (value == null || value.getStateId().equals(key)) {
            return super.put(key, value);
        }

        throw new IllegalArgumentException();
    }
    
    public boolean containsState(UUID stateId) {
        return containsKey(stateId);
    }
    public String getName(UUID stateId) {
        // Unknown ids throw rather than return null, so callers that are not sure of an id should
        // ask containsState first.
        if ( ! containsState(stateId)) {
            throw new IllegalArgumentException();
        }
        return get(stateId).getName();
    }
    public UUID getParent(UUID stateId) {
        if ( ! containsState(stateId)) {
            throw new IllegalArgumentException();
        }
        return get(stateId).getParentId();
    }
    public Set<UUID> stateIds() {
        return keySet();
    }
    public void store(IVersionable v) {
        put(v.getStateId(), (Versionable) v);
    }
    public void store(Collection<VersionableQueryRecord> vqrs) {
        throw new UnsupportedOperationException();
    }
}
