/*
 * Holds the change-set bookkeeping for one commit: which change sets were requested, which item
 * goes to which change set, and the existing changes of the target change sets keyed by item id.
 * The expected order is to record requests with addChangeSet and updateMappings, load active
 * change sets with initializeActiveChangeSets, fetch and cache full states with
 * getFullChangeSetStates, then call determineTargetChangeSets to check the requests and create
 * working copies. buildChangeMaps, getTargetActive and getAllTargetActives read targetActiveMap,
 * so they need determineTargetChangeSets to have run first. Changes created during the commit are
 * added to the same per-item map through addNewChange and are flagged as newly added.
 */
package com.ibm.team.scm.service.internal.operations.commit;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

class CommitChangeTracker {

	/**
	 * Map: {@code itemId -> existing IChange} (may be newly added)
	 */
	private final Map<UUID, IChange> existingChanges = new HashMap<UUID, IChange>();
	/**
	 * Ids whose change came from addNewChange rather than from buildChangeMaps.
	 */
	private final Set<UUID> newlyAddedChanges = new HashSet<UUID>();

	/**
	 * Item id to change set id; a second updateMappings call for the same item replaces the
	 * earlier change set.
	 */
	private final Map<UUID, UUID> itemToChangeSet = new HashMap<UUID, UUID>();

	/**
	 * Map: {@code csId -> chandeSets }
	 */
	private final Map<UUID, IChangeSetHandle> changeSets = new HashMap<UUID, IChangeSetHandle>();
	private final HashMap<UUID, Set<UUID>> changeSetToItem = new HashMap<UUID, Set<UUID>>();
	/**
	 * Active change set id to that change set's per-item change map, filled by
	 * initializeActiveChangeSets.
	 */
	private final Map<UUID, Map<UUID, IChange>> changeSetItemChangeMap = new HashMap<UUID, Map<UUID, IChange>>();
	private ChangeSet[] activeChangeSets;
	private Map<UUID, ChangeSet> targetActiveMap;
	private List<ChangeSet> fullStates;
	private final Log log;

	
	public CommitChangeTracker(Log log) {
		this.log = log;
	}

	public IChange getUpdatableChange(UUID itemId) {
		return this.existingChanges.get(itemId);
	}

	public void addNewChange(UUID itemId, IChange change) {
		// The put runs before the check, so on a duplicate the new change has already replaced the
		// old one when the exception is thrown.
		IChange prev = this.existingChanges.put(itemId, change);
		if (prev != null) {
			IllegalStateException ise = new IllegalStateException();
			getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		this.newlyAddedChanges.add(itemId);
	}

	private Log getLog() {
		return log;
	}

	public boolean isNewlyAdded(UUID itemId) {
		return this.newlyAddedChanges.contains(itemId);
	}

	public Set<UUID> getUpdatableItemIds() {
		return this.existingChanges.keySet();
	}

	public void addChangeSet(IChangeSetHandle changeSet) throws TeamRepositoryException {
		// A duplicate id throws, but the later handle is already stored in the map.
		if (this.changeSets.put(changeSet.getItemId(), changeSet) != null) {
			throw new TeamRepositoryException(new IllegalArgumentException("Duplicate change set per commit parameter"));
		}

	}

	public void updateMappings(UUID csItemId, UUID itemId) {
		this.itemToChangeSet.put(itemId, csItemId);
		Set<UUID> items = this.changeSetToItem.get(csItemId);
		if (items == null) {
			items = new HashSet<UUID>();
			this.changeSetToItem.put(csItemId, items);
		}
		items.add(itemId);
	}

	/**
	 * Initialize the map.
	 */
	public void buildChangeMaps() {
		for (IChangeSet changeSet : getAllTargetActives()) {
			for (IChange change : changeSet.changes()) {
				// If two target change sets hold a change for the same item, the one iterated last
				// wins.
				this.existingChanges.put(change.item().getItemId(), change);
			}
		}
	}

	public Collection<IChangeSetHandle> getChangeSetHandles() {
		return this.changeSets.values();
	}

	public void initializeActiveChangeSets(String hgnHash, ScmTransactionContext rtc) throws TeamRepositoryException {
		this.activeChangeSets = ScmServiceInternal.internalRetrieveActiveChangeSets(hgnHash, rtc);
		for (int j = 0; j < this.activeChangeSets.length; j++) {
			this.changeSetItemChangeMap.put(this.activeChangeSets[j].getItemId(), ConfigUtil.changeSetToMap(this.activeChangeSets[j]));
		}

	}

	public void determineTargetChangeSets(ScmTransactionContext rtc) throws TeamRepositoryException {
		// Map: csId -> changeSet
		Map<UUID, IChangeSet> activeMap = ConfigUtil.tableForItems(Arrays.asList(this.activeChangeSets));

		// Verify that each change set is an "active" change set
		for (IChangeSetHandle changeSetHandle : this.changeSets.values()) {
			UUID csId = changeSetHandle.getItemId();
			// A requested change set that is not among the active ones raises the
			// completed-change-set error, carrying the offending handle.
			if (!activeMap.containsKey(csId)) {
				throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("CommitChangeTracker.0"), changeSetHandle); //$NON-NLS-1$
			}
		}
		this.targetActiveMap = new HashMap<UUID, ChangeSet>();
		// Iterates the cached fullStates, so getFullChangeSetStates must have been called first or
		// this throws a NullPointerException; each working copy is stamped with the logged-in
		// contributor as owner and with the transaction time.
		for (IChangeSet changeSet : this.fullStates) {
			ChangeSet workingCopy = (ChangeSet) rtc.getWorkingCopy((Item) changeSet);
			this.targetActiveMap.put(changeSet.getItemId(), workingCopy);
			workingCopy.setOwner(rtc.getLoggedInContributorHandle());
			workingCopy.setLastUpdatedDate(rtc.getTransactionTime());
		}
	}

	public Set<UUID> getChangeSetsIds() {
		return this.changeSets.keySet();
	}

	public Set<UUID> getItemsForChangeSet(UUID csId) {
		return this.changeSetToItem.get(csId);
	}

	public ChangeSet[] getActiveChangeSets() {
		return this.activeChangeSets;
	}

	public UUID getChangeSetIdForItem(UUID itemId) {
		return this.itemToChangeSet.get(itemId);
	}

	public ChangeSet getTargetActive(UUID itemId) {
		// An item with no mapping looks up a null key and gets null back.
		UUID csId = this.itemToChangeSet.get(itemId);
		return this.targetActiveMap.get(csId);
	}

	public List<ChangeSet> getAllTargetActives() {
		// Returns a copy, so callers cannot alter the map through it.
		return new ArrayList<ChangeSet>(this.targetActiveMap.values());
	}

	/*
	 * Fetches the full states once and caches them for later calls.
	 */
	public Collection<ChangeSet> getFullChangeSetStates(List<? extends IChangeSetHandle> handles, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		// After the first call the handles argument is ignored and the cached list is returned.
		if (this.fullStates == null) {
			this.fullStates = rtc.fetchLatest(handles);
		}
		return this.fullStates;
	}
}
