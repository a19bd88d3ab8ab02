/*
 * Holds a mutable copy of one StateSelection's item handle, state, parent, name and lock owner.
 * The name, parent, state and lock can then be reassigned without changing the source selection,
 * but the handle has no setter.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.StateSelection;

/** Represents modification to a state-selection.  Use compressed names where possible. */
public class ModifiedStateSelection {

	/**
	 * Copies the values at construction, so later reassignments on sel are not reflected here.
	 */
	public ModifiedStateSelection(StateSelection sel) {
		this.handle = sel.getItem();
		this.state = sel.getState();
		this.parent = sel.getParent();
		this.name = sel.getName();
		this.lock = sel.getLockedBy();
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public UUID getParent() {
		return parent;
	}
	
	public void setParent(UUID parent) {
		this.parent = parent;
	}
	
	public UUID getState() {
		return state;
	}
	
	public void setState(UUID state) {
		this.state = state;
	}
	public IVersionableHandle getHandle() {
		return handle;
	}
	/**
	 * The fields are protected, so subclasses can read and assign them directly without the
	 * setters.
	 */
	protected String name;
	protected UUID parent;
	protected UUID state;
	protected IVersionableHandle handle;
	protected UUID lock;
	
	public UUID getLockedBy() {
		return lock;
	}
	
	public void setLockedBy(UUID lock) {
		this.lock = lock;
	}
	
}
