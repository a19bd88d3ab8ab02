/*
 * Records the state, name and parent that a commit gives each item, along with one folder handle
 * for each distinct new parent. keySet holds every item passed to updateItem or updateParentInfo,
 * so containsKey is true even for an item that got only a parent update, whose state and name then
 * read as null.
 */
package com.ibm.team.scm.service.internal.operations.commit;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CommitStateTracker {

	private final Map<UUID, UUID> newParentTable = new HashMap<UUID, UUID>();
	private final Map<UUID, String> newNameTable = new HashMap<UUID, String>();
	private final Map<UUID, IVersionableHandle> newParents = new HashMap<UUID, IVersionableHandle>();
	private final Map<UUID, UUID> newSelections = new HashMap<UUID, UUID>();
	private final Set<UUID> keySet = new HashSet<UUID>();

	public CommitStateTracker() {
	}

	public void updateItem(UUID itemId, UUID stateId, String nameInParent, UUID parentId) {
		this.keySet.add(itemId);
		updateParentInfo(itemId, parentId);
		this.newNameTable.put(itemId, nameInParent);
		this.newSelections.put(itemId, stateId);
	}

	public Collection<IVersionableHandle> getNewParents() {
		return this.newParents.values();
	}

	public UUID getState(UUID id) {
		return this.newSelections.get(id);
	}

	public void updateParentInfo(UUID itemId, UUID parentId) {
		this.keySet.add(itemId);
		if (parentId != null) {
			// Keyed by parent id, so children that share a parent share one handle, which is
			// created with a null state id.
			this.newParents.put(parentId, (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(parentId, null));
			this.newParentTable.put(itemId, parentId);
		} else {
			// An explicit null entry; getParentId returns null either way, and only containsKey
			// tells a parentless item apart from one that was never updated.
			this.newParentTable.put(itemId, null);
		}
	}

	public Map<UUID, UUID> getNewSelections() {
		return this.newSelections;
	}

	public UUID getParentId(UUID itemId) {
		return this.newParentTable.get(itemId);
	}

	public String getName(UUID itemId) {
		return this.newNameTable.get(itemId);
	}

	public boolean containsKey(UUID itemId) {
		return this.keySet.contains(itemId);
	}

}
