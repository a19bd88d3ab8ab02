/*
 * Works out how a versionable item changed between two state ids and returns a bit mask of IChange
 * kinds. Subclasses supply the parent, the name and the model object for a state id.
 * calculateChangeKind settles null and equal states itself. Otherwise it ORs together the modify,
 * rename and reparent checks built on those lookups, and falls back to MODIFY when none of them
 * fires.
 */
package com.ibm.team.scm.service.internal.operations.commit;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.internal.utils.ItemCompareUtil;

import org.eclipse.emf.ecore.EObject;

public abstract class ChangeKindCalculator {

	/*
	 * Returns a bit mask of change kinds: 1 add, 2 modify, 4 rename,
	 * 8 reparent, 16 delete, 0 no change.
	 */
	public int calculateChangeKind(IVersionableHandle itemHandle,
			UUID oldState, UUID newState) {
		/*
		 * Base Cases, etc.
		 */
		if (newState == null) {
			if (oldState == null) {
				/*
				 * Both states are null.
				 */
				return IChange.NONE;
			} else {
				/**
				 * A delete.
				 */
				return IChange.DELETE;
			}
		}
		// Only oldState can still be null here, so a null-to-S transition is an add.
		if (oldState == null && newState != null) {
			return IChange.ADD;
		}
		if (oldState.equals(newState)) {
			return IChange.NONE;
		}

		// Kinds accumulate with OR, so a renamed and moved item with similar content yields
		// RENAME|REPARENT without MODIFY.
		int change = IChange.NONE;
		/*
		 * Slower path.
		 */
		if (isModified(itemHandle, oldState, newState)) {
			change = IChange.MODIFY;
		}
		if (isRenamed(oldState, newState)) {
			change |= IChange.RENAME;
		}
		if (isReparented(oldState, newState)) {
			change |= IChange.REPARENT;
		}

		if (change == IChange.NONE) {
			/**
			 * Different states without a detected difference count as a
			 * modification.
			 */
			change = IChange.MODIFY;
		}
		return change;
	}

	private boolean isReparented(UUID oldState, UUID newState) {
		boolean reparented = false;
		UUID oldParent = getParent(oldState);
		UUID newParent = getParent(newState);
		// A null old parent never counts as reparenting, even when the new state has a parent.
		if (oldParent != null) {
			if (!oldParent.equals(newParent)) {
				reparented = true;
			}
		}
		return reparented;
	}

	protected abstract UUID getParent(UUID state);

	private boolean isRenamed(UUID oldState, UUID newState) {
		boolean renamed = false;
		String oldName = getName(oldState);
		String newName = getName(newState);
		// A null old name never counts as a rename, while a non-null old name followed by a null
		// new name does.
		if (oldName != null && !oldName.equals(newName)) {
			renamed = true;
		}
		return renamed;
	}

	protected abstract String getName(UUID state);

	private boolean isModified(IVersionableHandle itemHandle, UUID oldState,
			UUID newState) {
		if (oldState == null || newState == null) {
			throw new IllegalArgumentException("States cannot be null");
		}
		EObject os = this.getEObject(oldState);
		EObject ns = this.getEObject(newState);
		// Only objects of the same eClass are compared, and a modification is reported when
		// ItemCompareUtil finds them not similar.
		if (!os.eClass().equals(ns.eClass())) {
			throw new IllegalArgumentException(
					"States must have equivalent eClass");
		}
		return !new ItemCompareUtil().verifySimilar(
				(IVersionable) os, (IVersionable) ns);
	}

	/**
	 * Results are dereferenced and cast to IVersionable in isModified.
	 */
	protected abstract EObject getEObject(UUID state);
}
