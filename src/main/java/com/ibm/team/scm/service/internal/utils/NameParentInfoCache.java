/*
 * Caches each versionable state's name and parent id in a hash map keyed by state id, filled from
 * query records or from versionables. Name and parent lookups expect the state to be cached
 * already, which containsState checks.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NameParentInfoCache implements IVersionablePropertyCache {
	private final Map<UUID, VersionableQueryRecord>	mappings;

	public NameParentInfoCache() {
		mappings = new HashMap<UUID, VersionableQueryRecord>();
	}

	/**
	 * The size is only the map's initial capacity, not a limit on entries.
	 */
	public NameParentInfoCache(final int size) {
		mappings = new HashMap<UUID, VersionableQueryRecord>(size);
	}

	@Override
	public boolean containsState(final UUID stateId) {
		return mappings.containsKey(stateId);
	}

	@Override
	public String getName(final UUID stateId) {
		// An uncached state throws rather than returning null, so callers check containsState
		// first.
		if (!containsState(stateId)) {
			throw new IllegalArgumentException();
		}

		return mappings.get(stateId).name;
	}

	@Override
	public UUID getParent(final UUID stateId) {
		if (!containsState(stateId)) {
			throw new IllegalArgumentException();
		}

		return mappings.get(stateId).parentId;
	}

	@Override
	public void store(final Collection<VersionableQueryRecord> vqrs) {
		if (vqrs == null) {
			throw new IllegalArgumentException();
		}

		// A null record throws partway through, leaving earlier records already stored; a repeated
		// state id replaces the earlier record.
		for (final VersionableQueryRecord vqr : vqrs) {
			if (vqr == null) {
				throw new IllegalArgumentException();
			}

			mappings.put(vqr.stateId, vqr);
		}
	}

	@Override
	public Set<UUID> stateIds() {
		// Returns the map's live key view, so later stores show up in it.
		return mappings.keySet();
	}

	@Override
	public void store(final IVersionable v) {
		// The cast throws ClassCastException for versionables that are not Versionable instances.
		mappings.put(v.getStateId(), new VersionableQueryRecord(((Versionable)v).getParentId(), v.getStateId(), v.getName()));
	}

	@Override
	public int size() {
		return mappings.size();
	}

	public Collection<VersionableQueryRecord> getVersionableQueryRecords() {
		return mappings.values();
	}
}
