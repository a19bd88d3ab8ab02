/*
 * Orders change history entries by the item ID of each entry's change set, using the UUID
 * ordering, so entries sharing a change set compare as equal.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;

import java.util.Comparator;

/**
 * Compares change history entries by their change set IDs.
 * 
 */
class ChangeHistoryEntryComparator implements Comparator<ChangeHistoryEntry> {

	public int compare(ChangeHistoryEntry e1, ChangeHistoryEntry e2) {
		UUID u1 = e1.getChangeSet().getItemId();
		UUID u2 = e2.getChangeSet().getItemId();
		return u1.compareTo(u2);
	}
}
