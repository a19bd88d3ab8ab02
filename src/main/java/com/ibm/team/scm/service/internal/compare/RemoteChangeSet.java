package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.ChangeSet;

import java.util.List;

/**
 * Record of a change set on the other side of an exchange: its id, whether
 * it is active on that side, and its changes.
 *
 */
public class RemoteChangeSet {

	private final UUID itemId;
	private final boolean active;
	/**
	 * The list is kept as passed in, so it is shared with the change set it came from.
	 */
	private final List changes;

	public static RemoteChangeSet createFor(ChangeSet cs) {
		return new RemoteChangeSet(cs.getItemId(), cs.isActive(), cs.getChanges());
	}
	
	public RemoteChangeSet(UUID itemId, boolean active, List changes) {
		this.itemId = itemId;
		this.active = active;
		this.changes = changes;
	}

	public UUID getItemId() {
		return itemId;
	}

	public boolean isActive() {
		return active;
	}

	public List getChanges() {
		return changes;
	}
	
}
