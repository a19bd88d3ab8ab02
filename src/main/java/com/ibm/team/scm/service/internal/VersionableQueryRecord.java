/*
 * Holds a versionable's parent id, state id and name, and checks whether an IVersionable carries
 * the same three values. It also reports an estimated memory size to ObjectSizer.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ObjectSizer;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;

/**
 * Parent, state and name of a versionable, for comparison with a versionable.
 */
public class VersionableQueryRecord implements ObjectSizer.Sizeable {
	public final UUID parentId;
	public final UUID stateId;
	public final String name;

	public VersionableQueryRecord(UUID parentId, UUID stateId, String name) {
		this.parentId = parentId;
		this.stateId = stateId;
		this.name = name;
	}

	/**
	 * Return true if the VersionableQueryRecord matches the versionable.
	 */
	public boolean compareTo(IVersionable versionable) {
		// The state id is checked first and is dereferenced without a null check, so a record must
		// be built with a non-null stateId.
		if (stateEquals(versionable)) {
			if (nameEquals(versionable)) {
				if (parentEquals(versionable)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean parentEquals(IVersionable versionable) {
		IFolderHandle parent = versionable.getParent();
		// A null parentId matches only a versionable that has no parent.
		if (parentId == null) {
			if (parent == null)
				return true;
			else
				return false;
		} else {
			// A versionable without a parent yields null here, so a non-null parentId compares
			// false.
			UUID vid = parent == null ? null : parent.getItemId();
			return parentId.equals(vid);
		}
	}

	private boolean nameEquals(IVersionable versionable) {
		String n = versionable.getName();
		// Two null names count as equal.
		if (name == null) {
			if (n == null) {
				return true;
			} else {
				return false;
			}
		}
		return name.equals(n);
	}

	private boolean stateEquals(IVersionable versionable) {
		return stateId.equals(versionable.getStateId());
	}

	public long getObjectSize(ObjectSizer objectSizer) {
		// A fixed 32 plus the sizes of the three fields.
		long baseSize = 32;
		return baseSize + ObjectSizer.getSize(stateId) + ObjectSizer.getSize(parentId)
				+ ObjectSizer.getSize(name);
	}
}
