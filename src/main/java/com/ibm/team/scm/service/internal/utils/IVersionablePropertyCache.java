/*
 * Declares a cache keyed by state id that answers each state's name and parent, filled through
 * store from versionables or query records.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

import java.util.Collection;
import java.util.Set;

public interface IVersionablePropertyCache {
	boolean containsState(UUID stateId);
	Set<UUID> stateIds();
	String getName(UUID stateId);
	UUID getParent(UUID stateId);
	void store(IVersionable versionable);
	void store(Collection<VersionableQueryRecord> records);
	int size();
}
