/*
 * Collects the items that one commit touches, grouped by operation: save, delete, revert, delete
 * subtree, undo and mark as merged. Each group keeps a list of handles or items, and most also
 * keep a set of ids. Every add method except addPredecessorInfos first passes its items through
 * checkForDuplicates, which registers them in one shared map of affected items and throws if an id
 * is already there, so an item can take part in only one of these operations per commit. Later
 * steps change only the id sets: addItemsToProactivelyUndo moves ids into the undone set, while
 * implyDeletion and addDeleteSubtreeDescendant mark deletions. Separate added, moved and deleted
 * sets record outcomes and are exposed read-only.
 */
package com.ibm.team.scm.service.internal.operations.commit;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CommitItemInfo {

	/**
	 * Kept in the order given; the same ids are mirrored in savedItemIds.
	 */
	private final List<IVersionable> savedItems = new ArrayList<IVersionable>();

	private final List<IVersionableHandle> deletedItemHandles = new ArrayList<IVersionableHandle>();
	private final List<IVersionableHandle> revertedItemStateHandles = new ArrayList<IVersionableHandle>();
	private final List<IFolderHandle> deltreeItemHandles = new ArrayList<IFolderHandle>();
	private final List<IVersionableHandle> undoItemHandles = new ArrayList<IVersionableHandle>();
	private final List<IVersionableHandle> markAsMergedItemHandles = new ArrayList<IVersionableHandle>();

	private final List<PredecessorInfo> predecessorInfos = new ArrayList<PredecessorInfo>();

	/**
	 * Item id to handle for everything registered through checkForDuplicates or
	 * considerItemAffected; it serves as the single guard against duplicates across all
	 * operations.
	 */
	private final Map<UUID, IVersionableHandle> affectedItemHandles = new HashMap<UUID, IVersionableHandle>();

	private final Set<UUID> savedItemIds = new HashSet<UUID>();

	private final Set<UUID> deletedItemIds = new HashSet<UUID>();
	private final Set<UUID> revertedItemIds = new HashSet<UUID>();
	private final Set<UUID> undoneItemIds = new HashSet<UUID>();
	private final Set<UUID> markAsMergedItemIds = new HashSet<UUID>();
	private final Map<UUID, PredecessorInfo> itemIdToPredecessorInfo = new HashMap<UUID, PredecessorInfo>();
	/**
	 * Descendants of delete-subtree folders; each of them is also placed in deletedItemIds.
	 */
	private final Set<UUID> deletedChildrenItemIds = new HashSet<UUID>();

	/**
	 * Outcome sets filled by addItemAdded, addItemMoved and addItemDeleted; the getters expose
	 * them as read-only views.
	 */
	private Set<UUID> itemsMoved = new HashSet<UUID>();
	private Set<UUID> itemsAdded = new HashSet<UUID>();
	private Set<UUID> itemsDeleted = new HashSet<UUID>();

	public CommitItemInfo() {
	}

	public void addItemsToSave(List<? extends IVersionable> itemsToSave) throws TeamRepositoryException {
		// If an item fails the check, the items before it in the same list stay registered as
		// affected, but nothing from the list is added to savedItems.
		checkForDuplicates(itemsToSave);
		this.savedItems.addAll(itemsToSave);
		this.savedItemIds.addAll(ConfigUtil.getItemIds(itemsToSave));
	}

	/**
	 * Records each item as affected and throws if one was already affected.
	 */
	private void checkForDuplicates(List<? extends IVersionableHandle> items) throws TeamRepositoryException {
		for (IVersionableHandle v : items) {
			checkForDuplicates(v);
		}
	}

	/**
	 * Records the item as affected and throws if it was already affected.
	 */
	private void checkForDuplicates(IVersionableHandle v) throws TeamRepositoryException {
		// The put runs before the test, so on a duplicate the later handle has already replaced
		// the earlier one when the exception is thrown.
		if (this.affectedItemHandles.put(v.getItemId(), v) != null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
	}

	public void addItemsToDelete(List<? extends IVersionableHandle> itemsToDelete) throws TeamRepositoryException {
		checkForDuplicates(itemsToDelete);
		this.deletedItemHandles.addAll(itemsToDelete);
		this.deletedItemIds.addAll(ConfigUtil.getItemIds(itemsToDelete));
	}

	public void addItemsToRevert(List<? extends IVersionableHandle> itemsToRevert) throws TeamRepositoryException {
		checkForDuplicates(itemsToRevert);
		this.revertedItemStateHandles.addAll(itemsToRevert);
		this.revertedItemIds.addAll(ConfigUtil.getItemIds(itemsToRevert));
	}

	public void addFoldersToDeleteSubtree(List<? extends IFolderHandle> foldersToDeleteSubtree) throws TeamRepositoryException {
		checkForDuplicates(foldersToDeleteSubtree);
		// No id set is kept here; descendants are recorded one at a time through
		// addDeleteSubtreeDescendant.
		this.deltreeItemHandles.addAll(foldersToDeleteSubtree);
	}

	public void addItemsToUndo(List<IVersionableHandle> itemsToUndo) throws TeamRepositoryException {
		checkForDuplicates(itemsToUndo);
		this.undoItemHandles.addAll(itemsToUndo);
		this.undoneItemIds.addAll(ConfigUtil.getItemIds(itemsToUndo));
	}

	public void addItemsToMarkAsMerged(List<IVersionableHandle> itemsToMarkAsMerged) throws TeamRepositoryException {
		checkForDuplicates(itemsToMarkAsMerged);
		this.markAsMergedItemHandles.addAll(itemsToMarkAsMerged);
		this.markAsMergedItemIds.addAll(ConfigUtil.getItemIds(itemsToMarkAsMerged));
	}

	public void addPredecessorInfos(List<PredecessorInfo> predInfos) {
		// Skips the duplicate check: a second info for the same item id replaces the map entry,
		// but both remain in the list.
		this.predecessorInfos.addAll(predInfos);
		for (PredecessorInfo p : predInfos) {
			this.itemIdToPredecessorInfo.put(p.getItemId(), p);
		}
	}

	public Map<UUID, IVersionableHandle> getAffectedItemsMap() {
		return this.affectedItemHandles;
	}

	public Collection<IVersionableHandle> getAffectedItems() {
		return this.affectedItemHandles.values();
	}

	public Set<UUID> getAffectedItemIds() {
		return this.affectedItemHandles.keySet();
	}

	public List<IVersionable> getSavedItems() {
		return this.savedItems;
	}

	public IVersionableHandle getAffectedItem(UUID itemId) {
		return this.affectedItemHandles.get(itemId);
	}

	public PredecessorInfo getPredecessorInfo(UUID itemId) {
		return this.itemIdToPredecessorInfo.get(itemId);
	}

	public boolean containsUndos() {
		return !this.undoneItemIds.isEmpty();
	}

	public boolean isUndone(UUID itemId) {
		return this.undoneItemIds.contains(itemId);
	}

	public boolean isDeleted(UUID itemId) {
		return this.deletedItemIds.contains(itemId);
	}

	public boolean isMarkedAsMerged(UUID itemId) {
		return this.markAsMergedItemIds.contains(itemId);
	}

	public void addItemsToProactivelyUndo(Set<UUID> ids) {
		// Only the id sets change; the handle lists and the affected map still hold these ids. For
		// example, after this call a saved item reports isUndone true yet is still returned by
		// getSavedItems.
		this.savedItemIds.removeAll(ids);
		this.revertedItemIds.removeAll(ids);
		this.deletedItemIds.removeAll(ids);
		this.undoneItemIds.addAll(ids);
	}

	public Collection<IVersionableHandle> getMarkAsMerges() {
		return this.markAsMergedItemHandles;
	}

	public void implyDeletion(UUID itemId) {
		// Adds only the id, with no handle in deletedItemHandles and no duplicate check.
		this.deletedItemIds.add(itemId);
	}

	public List<IVersionableHandle> getUndoneItems() {
		return this.undoItemHandles;
	}

	public List<IVersionableHandle> getRevertedItems() {
		return this.revertedItemStateHandles;
	}

	public Set<UUID> getUndoneItemIds() {
		return undoneItemIds;
	}

	public boolean isDeleteSubtreeDescendant(UUID itemId) {
		return this.deletedChildrenItemIds.contains(itemId);
	}

	public boolean containsDeleteSubtrees() {
		return !this.deltreeItemHandles.isEmpty();
	}

	public void addDeleteSubtreeDescendant(VersionableHandle child) throws TeamRepositoryException {
		UUID childId = child.getItemId();
		// A descendant that is already affected by another operation makes this throw before
		// either set is touched.
		checkForDuplicates(child);
		this.deletedItemIds.add(childId);
		this.deletedChildrenItemIds.add(childId);
	}

	public List<IFolderHandle> getDeleteSubtreeItems() {
		return this.deltreeItemHandles;
	}

	public List<PredecessorInfo> getPredecessorInfos() {
		return this.predecessorInfos;
	}

	public boolean isAffectedItem(UUID itemId) {
		return this.affectedItemHandles.containsKey(itemId);
	}

	public Set<UUID> getMarkAsMergedIds() {
		return this.markAsMergedItemIds;
	}

	public Set<UUID> getPredecessorInfoItemIds() {
		return this.itemIdToPredecessorInfo.keySet();
	}

	public List<IVersionableHandle> getDeletedItems() {
		return this.deletedItemHandles;
	}

	public void addItemAdded(UUID itemId) {
		itemsAdded.add(itemId);
	}


	public void addItemMoved(UUID itemId) {
		itemsMoved .add(itemId);
	}

	public void addItemDeleted(UUID itemId) {
		itemsDeleted.add(itemId);
	}

	public Set<UUID> getItemsAdded() {
		// The unmodifiable view still reflects items added later, because it wraps the live set.
		return Collections.unmodifiableSet(itemsAdded);
	}

	public Set<UUID> getItemsMoved() {
		return Collections.unmodifiableSet(itemsMoved);
	}

	public Set<UUID> getItemsDeleted() {
		return Collections.unmodifiableSet(itemsDeleted);
	}

	public void considerItemAffected(IVersionableHandle item) {
		// Unlike checkForDuplicates, this silently overwrites an existing entry.
		this.affectedItemHandles.put(item.getItemId(), item);
	}


}
