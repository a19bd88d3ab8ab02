/*
 * Builds the change-set history of one versionable item and follows cross-component links into the
 * eras (change histories) the item was moved from. The shallow method queries one era and reports
 * at most one readable linked era for the caller to follow. The entry method walks an era with its
 * predecessors, then recurses into each matching linked era. The recursive calls share the
 * visited-era set and the link-era change set IDs, which prevent revisits and duplicate entries.
 * Both retrieval helpers cut each mediator result to the limit, so the limit applies per query,
 * not to the total.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.ReadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VersionableHistoryImpl {

	/**
	 * Change sets are added in the order the fetch returns them, and a limit of zero gives an
	 * empty result. Stopping at the first matching link leaves later change sets out: for latest
	 * change sets A, B and C, where B links a readable era E that moved this item, the result
	 * holds A, B and the link to E.
	 */
	public static final ItemHistoryResult internalGetHistoryShallow(IVersionableHandle versionableHandle, ChangeHistory changeHistory, int limit, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		List<ChangeSetHandle> history = new ArrayList<ChangeSetHandle>();
		retrieveChangeSetsAffecting((VersionableHandle) versionableHandle, limit, history, rtc, Collections.singletonList(changeHistory));
		ItemHistoryResult result = ScmDtoFactory.eINSTANCE.createItemHistoryResult();
		// Skips the fetch when no change set touched the item.
		if (history.isEmpty())
			return result;
		List<ChangeSet> latest = FetchUtil.fetchAllLatest(history, rtc);
		for (ChangeSet cs : latest) {
			result.getChangeSets().add(cs.getItemHandle());
			if (cs.getXComponentLink() != null) {
				CrossComponentLink l = cs.getXComponentLink();
				ChangeHistoryHandle eraHandle = l.getEra();
				ChangeHistory era;
				try {
					era = rtc.fetchLatest(eraHandle);
				} catch (ItemNotFoundException e) {
					// the linked era may no longer exist; it is skipped in that case
					continue;
				}
				// An unreadable linked era is passed over and the scan continues, so the result
				// never points at an era that failed the read check.
				boolean isReadable = ReadUtils.validateManagedItem(era , rtc);
				if (isReadable) {
					Set<UUID> itemIdsWhichMoved = ConfigUtil.getItemIds(l.getItemsMoved());
					if (itemIdsWhichMoved.contains(versionableHandle.getItemId())) {
						result.setCrossComponentLink(l.getEra());
						return result;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Appends to result instead of returning a list, and adds to both caller-owned sets, so all
	 * three must be mutable.
	 */
	public static void internalGetHistoryEntries(ChangeHistoryHandle chHandle, IVersionableHandle versionableHandle, int limit, List<ChangeHistoryEntry> result,
			Set<UUID> erasAlreadyEncountered, Set<UUID> csIdsFromLinkEra, ScmTransactionContext rtc) throws TeamRepositoryException {
		List<ChangeHistoryHandle> filteredEras = new ArrayList<ChangeHistoryHandle>();
		for (ChangeHistoryHandle era : ChangeHistoryUtils.getHistoryAndAllPredecessorHandles(chHandle, rtc)) {
			if (!erasAlreadyEncountered.contains(era.getItemId()))
				filteredEras.add(era);
		}

		List<ChangeHistoryEntry> entries = new ArrayList<ChangeHistoryEntry>();

		if (!filteredEras.isEmpty())
			retrieveChangeEntriesAffecting(versionableHandle, limit, entries, rtc, filteredEras);
		// Marking these eras visited before any link is followed means a recursive call that
		// reaches them again finds nothing to query, which ends a cycle of links.
		erasAlreadyEncountered.addAll(ConfigUtil.getItemIds(filteredEras));

		List<IChangeSetHandle> toFetch = new ArrayList<IChangeSetHandle>(entries.size());
		for (ChangeHistoryEntry entry : entries) {
			toFetch.add(entry.getChangeSet());
		}
		//get the latest
		List<ChangeSet> fetched = FetchUtil.fetchAllLatest(toFetch, rtc);

		List<ChangeHistoryEntry> temp = new ArrayList<ChangeHistoryEntry>(fetched.size());
		boolean followedLink = false;

		Set<UUID> permissionDeniedChangeSetIds = new HashSet<UUID>();
		// Entries and fetched change sets are paired by index, which relies on the fetch returning
		// one change set per handle, in the same order.
		for (int i = 0; i < fetched.size(); i++) {
			ChangeHistoryEntry e = entries.get(i);
			ChangeSet cs = fetched.get(i);
			temp.add(e);
			CrossComponentLink xcompLink = cs.getXComponentLink();
			if (xcompLink != null) {

				Set<UUID> linkedItems = ConfigUtil.getItemIds(xcompLink.getItemsMoved());
				// Only links that moved this versionable are followed, and the linked era's
				// entries go into temp right after the entry that carries the link.
				if (linkedItems.contains(versionableHandle.getItemId())) {
					followedLink = true;
					ChangeHistoryHandle chh = xcompLink.getEra();
					// the linked era may no longer exist; it is skipped in that case
					boolean havePerms = true;
					try {
						ChangeHistory ch = rtc.fetchLatest(chh);
						havePerms = ReadUtils.validateManagedItem(ch, rtc);
					} catch (ItemNotFoundException e1) {
						continue;
					}

					List<ChangeSetHandle> handles = new ArrayList<ChangeSetHandle>();
					retrieveChangeSetsAffecting(versionableHandle, limit, handles, rtc, Collections.singletonList(chh));
					Set<UUID> csIds = ConfigUtil.getItemIds(handles);
					csIdsFromLinkEra.addAll(csIds);
					// An unreadable linked era is still searched, but the IDs it yields are later
					// dropped from the result wherever they appear.
					if (!havePerms)
						permissionDeniedChangeSetIds.addAll(csIds);
					List<ChangeHistoryEntry> extraEntries = new ArrayList<ChangeHistoryEntry>();
					internalGetHistoryEntries(chh, versionableHandle, limit, extraEntries, erasAlreadyEncountered, csIdsFromLinkEra, rtc);
					temp.addAll(extraEntries);

				}

			}
		}
		// For IDs from any link era, including those from earlier levels because the set is
		// shared, only the first occurrence in temp is kept. For example, temp X, Y, X with X from
		// a link era gives X, Y.
		if (followedLink) {
			Map<UUID, Boolean> encountered = new HashMap<UUID, Boolean>();
			for (UUID csId : csIdsFromLinkEra) {
				encountered.put(csId, false);
			}
			for (ChangeHistoryEntry e : temp) {
				UUID csId = e.getChangeSet().getItemId();
				if (permissionDeniedChangeSetIds.contains(csId))
					continue;
				if (!encountered.containsKey(csId))
					result.add(e);
				else if (!encountered.get(csId)) {
					result.add(e);
					encountered.put(csId, true);
				}
			}
		} else {
			result.addAll(temp);
		}
	}

	private static void retrieveChangeSetsAffecting(IVersionableHandle versionableHandle, int limit, List<ChangeSetHandle> history, ScmTransactionContext rtc,
			List<ChangeHistoryHandle> allEras) throws InternalRepositoryException {
		List<ChangeSetHandle> chan = rtc.getScmMediator().retrieveChangeSetsAffecting(allEras, versionableHandle);
		// Keeps the first limit handles in mediator order; for example, ten results with a limit
		// of 3 keep the first three.
		if (chan.size() > limit) {
			history.addAll(chan.subList(0, limit));
		} else {
			history.addAll(chan);
		}
	}

	private static void retrieveChangeEntriesAffecting(IVersionableHandle versionableHandle, int limit, List<ChangeHistoryEntry> history, ScmTransactionContext rtc,
			List<ChangeHistoryHandle> allEras) throws InternalRepositoryException {
		List<ChangeHistoryEntry> chan = rtc.getScmMediator().retrieveChangeEntriesAffecting(allEras, versionableHandle);
		// Same truncation, applied to entries.
		if (chan.size() > limit) {
			history.addAll(chan.subList(0, limit));
		} else {
			history.addAll(chan);
		}
	}

}
