/*
 * Builds consolidated change reports for a set of change sets by fetching them, grouping them by
 * component and, for each readable component, letting a Pager choose which changed items fall on
 * the requested page. For each item on the page, the changes are gathered and their states
 * fetched, and names and parents are stored as indexes into per-item lists. Tree objects then
 * chain the changes into predecessor and successor links, and from those chains come the kind, the
 * unique start and end states, and the initial and final name and parent. calculateParentPaths
 * runs the same per-item pass with a Pager limited to given folder ids, then resolves possible
 * paths for those folders: from workspace ancestor history for unchanged folders, and recursively
 * from the changes for changed ones. The state infos must get their name and parent indexes before
 * trees and name resolution run, because both read those indexes.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangeInfo;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.dto.IConsolidatedParentPathInfo;
import com.ibm.team.scm.common.dto.IConsolidatedStateInfo;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangeInfo;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangeSetInfo;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangesReport;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedItemChanges;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedParentPathInfo;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedStateInfo;
import com.ibm.team.scm.common.internal.dto2.PagedFetchDescriptor;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.operations.DetermineAncestorHintsOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no instance fields; every method works only from its arguments and the transaction context
 * passed in.
 */
public class ConsolidatedChangeSetsReportGenerator {

    /**
     * Decides which versionable item ids belong to the current page; the per-item pass consults
     * isOnCurrentPage and ignores every change to an item outside it.
     */
    static class Pager {

        /**
         * Item ids selected for this page; after construction the only thing read from it is
         * membership.
         */
        private Set<UUID> currentPage;

        /**
         * Page is the intersection of parentIds with the item ids of versionables; no paging data
         * is written anywhere. Example: parentIds {A, B} and versionables A, C give the page {A};
         * if either array is empty the page is empty.
         */
        public Pager(UUID[] parentIds, IVersionableHandle[] versionables) throws TeamRepositoryException {
            currentPage = new HashSet<UUID>(parentIds.length);
            Set<UUID> parents = new HashSet<UUID>(parentIds.length);
            parents.addAll(Arrays.asList(parentIds));
            for (int i = 0; i < versionables.length; i++) {
                if (parents.contains(versionables[i].getItemId())) {
                    currentPage.add(versionables[i].getItemId());
                }
            }
        }
        
        /**
         * Computes the page from every item changed by the change sets, counting only readable
         * items, and writes completeness, the unreadable count and the next page descriptor into
         * the report. A descriptor asking for more than 2048 entries is rejected.
         */
        public Pager(ScmTransactionContext rtc, IPagedFetchDescriptor pageDescriptor, IComponentHandle component, List<ChangeSet> changeSets, 
                int numComponents, ConsolidatedChangesComponentReport report) throws TeamRepositoryException {
            // 1) Get the changes on this page
            if (pageDescriptor == null) {
                // Without a descriptor the call behaves as a request for page 0 with up to 2048
                // entries.
                pageDescriptor = IPagedFetchDescriptor.FACTORY.maxEntries(2048);
            } else if (((PagedFetchDescriptor)pageDescriptor).getMaxToFetch() > 2048) {
                // Oversized pages fail with a TeamRepositoryException wrapping an
                // IllegalStateException before any fetching is done.
                throw new TeamRepositoryException(new IllegalStateException());
            }
            // Keyed by item id, so an item changed several times, or in several change sets, is
            // paged once; the last handle seen for it is kept.
            Map<UUID, IVersionableHandle> items = new HashMap<UUID, IVersionableHandle>();
            for (Iterator<ChangeSet> i = changeSets.iterator(); i.hasNext();) {
                ChangeSet changeSet = i.next();
                for (IChange change : changeSet.changes()) {
                    IVersionableHandle handle = change.item();
                    items.put(handle.getItemId(), handle);
                }
            }
            List<IVersionableHandle> allVersionables = new ArrayList<IVersionableHandle>(items.values());
            // sort by oid to ensure stable sort
            Collections.sort(allVersionables, new Comparator<IVersionableHandle>() {
                public int compare(IVersionableHandle h1, IVersionableHandle h2) {
                    // Ordering by the id strings gives the same sequence on every call with the
                    // same change sets, independent of HashMap order, so page n selects the same
                    // items each time.
                    return h1.getItemId().toString().compareTo(h2.getItemId().toString()); 
                }
            });
            // 2) Find out how many items we can fetch in this iteration...
            int maxToFetch = splitPageForComponents(numComponents, (PagedFetchDescriptor)pageDescriptor);
            // 3) Get information to properly drive the paging.
            int fullPageSize = ((PagedFetchDescriptor)pageDescriptor).getMaxToFetch();
            // maxToFetch is this component's share of the page and fullPageSize the requested
            // size; they differ only when several components split one page.
            int pageToFetch = ((PagedFetchDescriptor)pageDescriptor).getPageToFetch();
            int initialOffset = ((PagedFetchDescriptor)pageDescriptor).getPageOffset();
            // An offset of -1 means none was set, so page 1 starts after one full page.
            if (initialOffset == -1) {
                initialOffset = fullPageSize; // default value of offset
            }
            // Sized for the largest page this component can return.
            currentPage = new HashSet<UUID>(maxToFetch);
            // Number of readable items passed over before filling starts. Page 0 skips nothing;
            // page n skips the offset plus n-1 shares. Example with one component and page size
            // 100: page 0 skips 0, page 1 skips 100, page 2 skips 100 + 100 = 200.
            int toSkip = pageToFetch > 0 ? initialOffset + (pageToFetch-1) * maxToFetch : 0 ; // account for zeroth page
            int skipped = 0;
            // 4) Fill in current page with the maxToFetch items to be returned
            int inaccessibleCount = 0;
            // Access is checked in batches of at most 2048; since the descriptor already caps the
            // page at 2048, a batch is normally maxToFetch items.
            int validationPageSize = maxToFetch > 2048 ? 2048 : maxToFetch;
            int validationPage = 0;
            // Walks the sorted items batch by batch, stopping when the list is exhausted or the
            // page is full.
            while (validationPage*validationPageSize < allVersionables.size()) { // loop over validation pages
                int startIndex = validationPage*validationPageSize;
                int endIndex = startIndex + validationPageSize;
                if (endIndex > allVersionables.size()) {
                    endIndex = allVersionables.size();
                }
                // Half-open range; the last batch may be shorter. Example: 250 items in batches of
                // 100 give 0-99, 100-199 and 200-249.
                IVersionableHandle[] nextValidationPage = allVersionables.subList(startIndex, endIndex).toArray(new IVersionableHandle[endIndex-startIndex]);
                // One flag per handle; the loop pairs accessible[i] with nextValidationPage[i].
                boolean[] accessible = rtc.validateReadAccess(component, nextValidationPage);
                for (int i = 0; i < accessible.length; i++) {
                    // Only readable items count toward the skip quota, so page boundaries fall on
                    // readable items. Unreadable items are counted only once skipping is done
                    // (skipped equals toSkip), so those inside skipped pages are not counted
                    // again.
                    if (accessible[i]) {
                        if (skipped < toSkip) {
                            skipped += 1;
                        } else {
                            currentPage.add(nextValidationPage[i].getItemId());
                            if (currentPage.size() == maxToFetch) {
                                // This break only leaves the inner loop; the check below leaves
                                // the batch loop.
                                break; // we have a full page, escape the outer loop
                            }
                        }
                    } else if (skipped == toSkip) {
                        // oldSkipped == skipped, so we are still in a valid skipping context
                        inaccessibleCount += 1;
                    }
                }
                // Items after the one that filled the page are not examined, so unreadable items
                // among them are not counted.
                if (currentPage.size() == maxToFetch) {
                    break; // we have a full page, escape the loop
                }
                validationPage++;  // go ahead and get the next validationPage
            }
            // Complete when page plus counted unreadable items cover every item. Example: 10
            // items, 2 unreadable, 8 on page 0 gives true; on any later page the skipped items
            // make it false.
            report.setComplete(currentPage.size() + inaccessibleCount == allVersionables.size());
            report.setInaccessibleCount(inaccessibleCount);
            // 5) Update the paging information for the report for the next page to be fetched
            boolean hasMorePages = skipped + inaccessibleCount + currentPage.size() < allVersionables.size();
            PagedFetchDescriptor nextPage;
            // More pages remain while skipped, unreadable and returned items together fall short
            // of the total. Example: 300 readable items, share 100, page 0: 0 + 0 + 100 < 300, so
            // a descriptor for page 1 is built.
            if (hasMorePages) {
                nextPage = ScmDto2Factory.eINSTANCE.createPagedFetchDescriptor();
                nextPage.setMaxToFetch(fullPageSize);
                nextPage.setPageToFetch(pageToFetch+1);
                // After page 0 the offset becomes the share just returned; later pages carry the
                // offset they were given forward unchanged.
                if (pageToFetch == 0) {
                    nextPage.setPageOffset(maxToFetch);
                } else {
                    nextPage.setPageOffset(initialOffset);
                }
            } else {
                nextPage = null;
            }
            // A null next descriptor tells the caller this was the last page.
            report.setNextPageDescriptor(nextPage);
        }

        /**
         * Constant-time lookup used for every change in the per-item pass.
         */
        public boolean isOnCurrentPage(UUID itemId) {
            return currentPage.contains(itemId);
        }

        /**
         * Divides the page among components, never returning less than 1. With several components
         * only page 0 may be requested; a later page fails with a TeamRepositoryException wrapping
         * an IllegalArgumentException.
         */
        private int splitPageForComponents(int numComponents, PagedFetchDescriptor pageDescriptor) throws TeamRepositoryException {
            if (numComponents > 1) {
                if (pageDescriptor == null) {
                    // Example: 2048 across 3 components gives 682 each; across 5000 components the
                    // quotient 0 is raised to 1.
                    int pageSizeCandidate = 2048 / numComponents;
                    return pageSizeCandidate == 0 ? 1 : pageSizeCandidate; // never do a fully zero'ed out page....
                } else if (pageDescriptor.getPageToFetch() > 0) {
                    throw new TeamRepositoryException(new IllegalArgumentException());
                }
                // Integer division of the requested size, e.g. 100 across 3 components gives 33.
                int pageSizeCandidate = pageDescriptor.getMaxToFetch() / numComponents;
                return pageSizeCandidate == 0 ? 1 : pageSizeCandidate; // don't do a fully zero'ed out page....
            } else {  // only one component -- full page size ideally
                // A single component gets the whole requested size, or 2048 when no descriptor is
                // given.
                return pageDescriptor != null ? pageDescriptor.getMaxToFetch() : 2048;
            }
        }

    }

    /**
     * Joins path segments; a path equal to it alone is the root.
     */
    private static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$

    /**
     * A group of one item's changes that are connected through shared state ids. Integers held
     * here are indexes into changesReport.getChanges(), and merging writes the predecessor and
     * successor lists of those change infos directly.
     */
    private static class Tree {

        /**
         * Kind bits as used by change infos: 1 addition, 16 deletion, with -1 marking a compound
         * result; -1 has every bit set, so isAdd and isDelete are both true for it.
         */
        private int kind;
        /**
         * Start state id to the changes beginning from it that are not yet linked to an earlier
         * change's end. A null key stands for a missing before state, as in an addition, or a
         * merge placeholder.
         */
        private Map<UUID, Set<Integer>> startStates;
        /**
         * After state id to the changes whose result no later change in the tree consumes; a null
         * key stands for a deletion's missing after state.
         */
        private Map<UUID, Set<Integer>> endStates;
        /**
         * Every after state seen, kept even once linked, so a change starting from an intermediate
         * state can still be attached; a list, so repeated indexes stay.
         */
        Map<UUID, List<Integer>> afterStateMap;

        /**
         * The item's report whose change list the indexes refer to and whose change infos receive
         * links.
         */
        private final IConsolidatedItemChanges changesReport;

        /**
         * Starts a one-change tree: the change's after state is both an end and an after entry,
         * while its before state and every merge state, including null-id placeholders, become
         * start entries.
         */
        public Tree(IConsolidatedItemChanges changesReport, int changeIndex) {
            this.startStates = new HashMap<UUID, Set<Integer>>();
            this.endStates = new HashMap<UUID, Set<Integer>>();
            this.afterStateMap = new HashMap<UUID, List<Integer>>();
            this.changesReport = changesReport;
            IConsolidatedChangeInfo info = changesReport.getChanges().get(changeIndex);
            IConsolidatedStateInfo afterState = info.getAfterState();
            updateEndStatesMap(afterState == null ? null : afterState.getStateId(), changeIndex);
            updateAfterStateMap(afterState == null ? null : afterState.getStateId(), changeIndex);
            IConsolidatedStateInfo beforeState = info.getBeforeState();
            updateStartStatesMap(beforeState == null ? null : beforeState.getStateId(), changeIndex);
            for (IConsolidatedStateInfo mergeState : info.getMergeStates()) {
                updateStartStatesMap(mergeState.getStateId(), changeIndex);
            }
            this.kind = info.getKind();
        }

        /**
         * Adds the change index under the end state, creating the set on first use; a repeated
         * index is ignored by the set.
         */
        private void updateEndStatesMap(UUID endState, int changeIndex) {
            Set<Integer> list = endStates.get(endState);
            if (list == null) {
                list = new HashSet<Integer>(2);
                endStates.put(endState, list);
            }
            list.add(changeIndex);
        }

        /**
         * Same as for end states, for start states.
         */
        private void updateStartStatesMap(UUID startState, int changeIndex) {
            Set<Integer> list = startStates.get(startState);
            if (list == null) {
                list = new HashSet<Integer>(2);
                startStates.put(startState, list);
            }
            list.add(changeIndex);
        }

        /**
         * Joins other with this tree and returns the tree that survives, which may be other when
         * the join runs the other way round; the caller has to keep the returned tree. Cases are
         * tested in order: other ends where this starts, this ends where other starts, other
         * starts from an intermediate state of this, the reverse, and a shared start state.
         */
        public Tree merge(Tree other) {
            // Case where other precedes this tree.
            if (hasStartStateMatching(other.getEndingStates())) {
                Set<UUID> matches = new HashSet<UUID>(2);
                // Collects this tree's start states that other produces, either as a current end
                // or as an intermediate after state.
                for (UUID uuid : startStates.keySet()) {
                    if (other.getEndingStates().contains(uuid)) {
                        matches.add(uuid);
                    } else if (other.afterStateMap.containsKey(uuid)) {
                        matches.add(uuid);
                    }
                }
                // When the only link is the missing state (this tree starts from nothing) and
                // other also continues from this tree's end, the join is done the other way so it
                // runs through a real state id.
                if (matches.size() == 1 && matches.iterator().next() == null  
                        && !other.getStartStates().contains(null) && other.hasStartStateMatching(getEndingStates())) {
                    return other.merge(this); // join single tree to multi, to leave multi in place)
                }
                // join subsequent states
                for (UUID uuid : matches) {
                    // Linked start states stop being starts of the merged tree.
                    Set<Integer> outgoingIndexes = startStates.remove(uuid);
                    Collection<Integer> incomingIndexes = other.endStates.get(uuid);
                    // Falls back to the after-state entries when the linking state is already an
                    // intermediate inside other.
                    if (incomingIndexes == null) {
                        incomingIndexes = other.afterStateMap.get(uuid);
                    }
                    // Each change starting from the state gains the producing changes as
                    // predecessors, and each producing change gains them as successors. Example:
                    // change 0 ends at S and change 2 starts at S, so change 2 gets predecessor 0
                    // and change 0 gets successor 2.
                    for (Integer pi : outgoingIndexes) {
                        IConsolidatedChangeInfo info = changesReport.getChanges().get(pi);
                        info.getPredecessorIndices().addAll(incomingIndexes);
                    }
                    for (Integer si : incomingIndexes) {
                        IConsolidatedChangeInfo info = changesReport.getChanges().get(si);
                        info.getSuccessorIndices().addAll(outgoingIndexes);
                    }
                }
                // merge the starting state from the incoming tree
                for (Map.Entry<UUID, Set<Integer>> entry : other.startStates.entrySet()) {
                    // Start states of other carry over, so its own unlinked beginnings stay starts
                    // of the merged tree.
                    for (Integer changeIndex : entry.getValue()) {
                        updateStartStatesMap(entry.getKey(), changeIndex);
                    }
                }
                // Ends of other that this tree consumed are dropped; all other ends carry over.
                for (Map.Entry<UUID, Set<Integer>> entry : other.endStates.entrySet()) {
                    if (!matches.contains(entry.getKey())) {
                        for (Integer changeIndex : entry.getValue()) {
                            updateEndStatesMap(entry.getKey(), changeIndex);
                        }
                    }
                }
                // All intermediate states of other are kept for later joins.
                for (Map.Entry<UUID, List<Integer>> entry : other.afterStateMap.entrySet()) {
                    for (Integer changeIndex : entry.getValue()) {
                        updateAfterStateMap(entry.getKey(), changeIndex);
                    }
                }
                // calculate the kind (1 = addition, 16 = deletion, 0 = none, -1 = compound)
                if (kind == 16) {
                    if (other.getKind() == 1) {
                        // Kind when other precedes this: an addition followed by this deletion
                        // gives 0 (none); a deletion preceded by anything else stays 16.
                        kind = 0;
                    }
                } else if (kind == 1) {
                    // An addition with a predecessor cannot stay a plain addition, so it becomes
                    // compound.
                    kind = -1;
                } else if (other.getKind() == 1) {
                    // An earlier addition followed by a non-add, non-delete change stays an
                    // addition.
                    kind = 1;
                } else if (other.getKind() == 16) {
                    // A deletion followed by further change is compound.
                    kind = -1;
                } else {
                    // Otherwise the bits combine, e.g. 2 and 4 give 6 (modification with rename);
                    // if either side is -1 the result is -1.
                    kind |= other.getKind();
                }
                // This tree absorbed other.
                return this;
            } else if (other.hasStartStateMatching(getEndingStates())) {
                // This tree precedes other, so other absorbs it and is returned instead.
                return other.merge(this); // receive merge instead of merging
            } else if (hasAfterStateMatching(other.getStartStates())) { // stabilize merge
                // Start states of other found among this tree's after states are linked and not
                // kept as starts; the rest stay starts of the merged tree.
                for (Map.Entry<UUID, Set<Integer>> entry : other.startStates.entrySet()) {
                    UUID uuid = entry.getKey();
                    // The changes of other starting from the state get this tree's producing
                    // changes as predecessors, and the producing changes get them as successors.
                    if (afterStateMap.containsKey(uuid)) {
                        Set<Integer> predecessorIndexes = other.startStates.get(uuid);
                        Collection<Integer> successorIndexes = afterStateMap.get(uuid);
                        for (Integer pi : predecessorIndexes) {
                            IConsolidatedChangeInfo info = changesReport.getChanges().get(pi);
                            info.getPredecessorIndices().addAll(successorIndexes);
                        }
                        for (Integer si : successorIndexes) {
                            IConsolidatedChangeInfo info = changesReport.getChanges().get(si);
                            info.getSuccessorIndices().addAll(predecessorIndexes);
                        }
                    } else {
                        for (Integer changeIndex : entry.getValue()) {
                            updateStartStatesMap(uuid, changeIndex);
                        }
                    }
                }
                // All ends of other carry over next to this tree's own, so the tree may now end in
                // several states.
                for (Map.Entry<UUID, Set<Integer>> entry : other.endStates.entrySet()) {
                    for (Integer changeIndex : entry.getValue()) {
                        updateEndStatesMap(entry.getKey(), changeIndex);
                    }
                }
                for (Map.Entry<UUID, List<Integer>> entry : other.afterStateMap.entrySet()) {
                    for (Integer changeIndex : entry.getValue()) {
                        updateAfterStateMap(entry.getKey(), changeIndex);
                    }
                }
                // A branch makes the result compound unless this tree is an addition; e.g. 2
                // becomes -1 while 1 stays 1.
                if (kind != 1)
                    kind = -1;
                return this;
            } else if (other.hasAfterStateMatching(getStartStates())) {
                // Other has this tree's start as an intermediate, so other absorbs this tree and
                // is returned.
                return other.merge(this); // receive merge instead of merging
            } else if (hasStartStateMatching(other.getStartStates())) {
                // merge the starting state from the incoming tree
                for (Map.Entry<UUID, Set<Integer>> entry : other.startStates.entrySet()) {
                    // Parallel changes from a shared start state; all of other's starts are added
                    // alongside this tree's.
                    for (Integer changeIndex : entry.getValue()) {
                        updateStartStatesMap(entry.getKey(), changeIndex);
                    }
                }
                // An end of other that is the before or merge state of a merging change in this
                // tree is linked into that change as a predecessor instead of becoming an end.
                for (Map.Entry<UUID, Set<Integer>> entry : other.endStates.entrySet()) {
                    int mergeInfoIndex = getMergeInfoIndexForId(entry.getKey());
                    if (mergeInfoIndex == -1) {
                        for (Integer changeIndex : entry.getValue()) {
                            updateEndStatesMap(entry.getKey(), changeIndex);
                        }
                    } else {
                        // Both directions of the link are recorded, as in the other join cases.
                        IConsolidatedChangeInfo mergeInfo = changesReport.getChanges().get(mergeInfoIndex);
                        mergeInfo.getPredecessorIndices().addAll(entry.getValue());
                        for (Integer index : entry.getValue()) {
                            IConsolidatedChangeInfo info = changesReport.getChanges().get(index);
                            info.getSuccessorIndices().add(mergeInfoIndex);
                        }
                    }
                }
                for (Map.Entry<UUID, List<Integer>> entry : other.afterStateMap.entrySet()) {
                    for (Integer changeIndex : entry.getValue()) {
                        updateAfterStateMap(entry.getKey(), changeIndex);
                    }
                }

                // Bits combine, e.g. 2 and 8 give 10; any -1 side keeps the result at -1.
                kind |= other.getKind();
                return this;
            }
            // No relation: this tree is returned unchanged and other's changes are not absorbed.
            return this;
        }

        /**
         * Searches this tree's changes that carry merge states for one whose before state or a
         * merge state equals uuid; returns the first hit in map iteration order, or -1.
         */
        private int getMergeInfoIndexForId(UUID uuid) {
            for (List<Integer> list : afterStateMap.values()) {
                for (Integer index : list) {
                    IConsolidatedChangeInfo info = changesReport.getChanges().get(index);
                    if (!info.getMergeStates().isEmpty()) {
                        // A null id matches a missing before state or a merge placeholder with no
                        // state id.
                        if (uuid == null) {
                            if (info.getBeforeState() == null) { // should not happen here, but cover it anyway
                                return index;
                            } 
                            for (IConsolidatedStateInfo mi : info.getMergeStates()) {
                                if (mi.getStateId() == null) {
                                    return index;
                                }
                            }
                        } else {
                            // A non-null id is compared with the before state first, then with
                            // each merge state.
                            if (info.getBeforeState() != null && info.getBeforeState().getStateId().equals(uuid)) {
                                return index;
                            }
                            for (IConsolidatedStateInfo mi : info.getMergeStates()) {
                                if (mi.getStateId() != null && mi.getStateId().equals(uuid)) {
                                    return index;
                                }
                            }
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * Live key view; later map updates show through it.
         */
        private Set<UUID> getStartStates() {
            return startStates.keySet();
        }

        public int getKind() {
            return kind;
        }

        /**
         * Appends the index under the after state, creating the list on first use.
         */
        private void updateAfterStateMap(UUID afterStateId, int changeIndex) {
            List<Integer> infoRecords = afterStateMap.get(afterStateId);
            if (infoRecords == null) {
                infoRecords = new ArrayList<Integer>();
                afterStateMap.put(afterStateId, infoRecords);
            }
            infoRecords.add(changeIndex);
        }

        /**
         * Live key view of the current ends.
         */
        public Set<UUID> getEndingStates() {
            return endStates.keySet();
        }

        /**
         * True for additions and for compound trees, since -1 has bit 1 set.
         */
        private boolean isAdd() {
            if ((kind & 1) != 0)
                return true;
            return false;
        }

        /**
         * True for deletions and for compound trees.
         */
        private boolean isDelete() {
            if ((kind & 0x10) != 0)
                return true;
            return false;
        }

        /**
         * True when any of the five relations that merge handles holds, tested in both directions.
         */
        public boolean canConnectTo(Tree otherTree) {
            if (otherTree.hasStartStateMatching(getEndingStates())) {
                return true;
            } else if (hasStartStateMatching(otherTree.getEndingStates())) {
                return true;
            } else if (otherTree.hasAfterStateMatching(getStartStates())) {
                return true;
            } else if (hasAfterStateMatching(otherTree.getStartStates())) { // second merge
                return true;
            } else if (hasStartStateMatching(otherTree.getStartStates())) {
                // happens with two add changes more than one state id
                return true;
            }
            return false;
        }

        /**
         * Reports whether any given state is an intermediate of this tree. For a deleting tree a
         * match on the missing (null) state gives false, so trees are not joined through a removed
         * item's absent state; the answer comes from the first matching state in the set's
         * iteration order.
         */
        private boolean hasAfterStateMatching(Set<UUID> states) {
            for (Iterator<UUID> i = states.iterator(); i.hasNext();) {
                UUID uuid = i.next();
                if (afterStateMap.containsKey(uuid)) {
                    // Only null is refused for deletions; a real shared state still counts.
                    if (isDelete()) {
                        if (uuid != null)
                            return true; // ignore full drop........
                        return false;
                    } else {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Reports whether any given state is a start of this tree; for an adding tree a match on
         * the missing (null) state gives false, and the first matching state decides.
         */
        private boolean hasStartStateMatching(Set<UUID> states) {
            for (Iterator<UUID> i = states.iterator(); i.hasNext();) {
                UUID uuid = i.next();
                if (startStates.containsKey(uuid)) {
                    if (isAdd()) {
                        if (uuid != null)
                            return true; // ignore full add........
                        return false;
                    } else {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Unions this tree's end states into the shared map so several trees' end points can be
         * inspected together.
         */
        public void accumulateEndingStates(Map<UUID, Set<Integer>> allEndingStates) {
            for (Map.Entry<UUID, Set<Integer>> entry : endStates.entrySet()) {
                Set<Integer> set = allEndingStates.get(entry.getKey());
                if (set == null) {
                    set = new HashSet<Integer>();
                    allEndingStates.put(entry.getKey(), set);
                }
                set.addAll(entry.getValue());
            }
        }

        /**
         * Unions this tree's start states into the shared map in the same way.
         */
        public void accumulateStartingStates(Map<UUID, Set<Integer>> allStartingStates) {
            for (Map.Entry<UUID, Set<Integer>> entry : startStates.entrySet()) {
                Set<Integer> set = allStartingStates.get(entry.getKey());
                if (set == null) {
                    set = new HashSet<Integer>();
                    allStartingStates.put(entry.getKey(), set);
                }
                set.addAll(entry.getValue());
            }
        }

        /**
         * Recomputes the kind of a compound tree that has exactly one start and one end by
         * comparing its first before state with its last after state; trees with more start or end
         * states keep -1.
         */
        public void checkKind() {
            if (kind == -1) {
                // Example: start state with name index 0 and parent index 0, end state with name
                // index 1 and parent index 0, gives 2 | 4 = 6 (modified and renamed).
                if (startStates.size() == 1 && endStates.size() == 1) {   // in most cases, there will only be one entry in each map                 
                    Map.Entry<UUID, Set<Integer>> initialEntry = startStates.entrySet().iterator().next();
                    IConsolidatedStateInfo beforeState = null;
                    // A null start id means the chain began from nothing, so beforeState stays
                    // null.
                    UUID beforeStateId = initialEntry.getKey();
                    if (beforeStateId != null) {
                        // Any one change from the set is used; the start state may be that
                        // change's merge state rather than its before state, so merge states are
                        // searched too.
                        Integer index = initialEntry.getValue().iterator().next();
                        IConsolidatedChangeInfo info = changesReport.getChanges().get(index);
                        if (info.getBeforeState() != null && info.getBeforeState().getStateId().equals(beforeStateId)) {
                            beforeState = info.getBeforeState();
                        } else {
                            for (IConsolidatedStateInfo mi : info.getMergeStates()) {
                                if (mi.getStateId() != null && mi.getStateId().equals(beforeStateId)) {
                                    beforeState = mi;
                                }
                            }
                        }
                    }
                    IConsolidatedStateInfo afterState = null;
                    Map.Entry<UUID, Set<Integer>> finalEntry = endStates.entrySet().iterator().next();
                    UUID finalStateId = finalEntry.getKey();
                    if (finalStateId != null) {
                        // The end change's after state; a null end id leaves afterState null, as
                        // after a deletion.
                        Integer index = finalEntry.getValue().iterator().next();
                        IConsolidatedChangeInfo info = changesReport.getChanges().get(index);
                        afterState = info.getAfterState();
                    }
                    // Neither side present, e.g. added and then deleted within the changes, gives
                    // 0.
                    if (beforeState == null && afterState == null) {
                        kind = 0; // none
                    } else if (beforeState == null) {
                        kind = 1; // addition
                    } else if (afterState == null) {
                        kind = 16; // deletion
                    } else {
                        kind = 2; // modification
                        // Equal indexes mean equal values because updateStateInfo reuses the index
                        // of a name or parent already in the list.
                        if (beforeState.getNameIndex() != afterState.getNameIndex()) {
                            kind |= 4; // rename
                        }
                        if (beforeState.getParentIndex() != afterState.getParentIndex()) {
                            kind |= 8; // move
                        }
                    }
                }
            }
        }

    }
    /**
     * Returns the components whose ids are the keys of the given map.
     * @param rtc the ScmTransactionContext in which this API was called
     * @param componentMap map keyed by component id
     * @return the latest states of the components
     * @throws TeamRepositoryException if anything goes wrong
     */
    private List<Component> getComponents(ScmTransactionContext rtc, Map<UUID, ?> componentMap) throws TeamRepositoryException {
        // Handles are built from the map keys alone; fetchLatest returns the components' current
        // states.
        List<IComponentHandle> handles = new ArrayList<IComponentHandle>(componentMap.size());
        for (Iterator<UUID> i = componentMap.keySet().iterator(); i.hasNext();) {
            UUID id = i.next();
            // A handle made from the item id with no state id.
            handles.add((IComponentHandle) Component.ITEM_TYPE.createItemHandle(id, null));
        }
        // The caller looks each component's change sets up by id, so the order of the result does
        // not matter.
        return rtc.fetchLatest(handles);
    }

    /**
     * Public entry: returns one component report per readable component and records change sets of
     * unreadable components as inaccessible. Each component is paged separately with the same
     * descriptor.
     */
    public IConsolidatedChangesReport getConsolidatedChanges(ScmTransactionContext rtc, IChangeSetHandle[] changeSetHandles, 
            IPagedFetchDescriptor pageDescriptor, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // An empty input returns an empty report without touching the repository.
        if (changeSetHandles.length == 0) {
            return ScmDto2Factory.eINSTANCE.createConsolidatedChangesReport();
        }
        // Latest states of the change sets, grouped below by component id.
        List<ChangeSet> changeSets = rtc.fetchLatest(Arrays.asList(changeSetHandles));
        // Group the change sets by component
        Map<UUID, List<ChangeSet>> componentMatchings = verifySameComponent(rtc, changeSets);
        // One fetch for all components involved.
        List<Component> components = getComponents(rtc, componentMatchings);
        
        ConsolidatedChangesReport componentReport = ScmDto2Factory.eINSTANCE.createConsolidatedChangesReport();    
        int inaccessibleCount = 0;
        for (Component component : components) {
            List<ChangeSet> componentChangeSets = componentMatchings.get(component.getItemId());
            // Cancellation is checked once per component, before any of its work.
            rtc.checkCancelled(monitor);
                        
            try {
                // A denied read skips only this component; other exceptions propagate and abort
                // the whole report.
                ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(component);
            } catch (PermissionDeniedException e) {
                // The component counts as inaccessible and all its change set ids are listed, so
                // the caller can tell what was left out.
                inaccessibleCount++;
                List<UUID> inaccessibleChangeSetIds = componentReport.getInaccessibleChangeSetIds();
                for (Iterator<ChangeSet> i = componentChangeSets.iterator(); i.hasNext();) {
                    ChangeSet changeSet = i.next();
                    inaccessibleChangeSetIds.add(changeSet.getItemId());
                }
                continue;
            }
            
            // Order the change sets by most recent first
            Collections.sort(componentChangeSets, new Comparator<ChangeSet>() {
                public int compare(ChangeSet cs1, ChangeSet cs2) {
                    // Newest first; the per-item pass adds change infos in this order, so each
                    // item's change list starts with changes from the most recently updated change
                    // set. The sort reorders the list inside componentMatchings.
                    return cs2.getLastUpdatedDate().compareTo(cs1.getLastUpdatedDate());
                }   
            });
               
            ConsolidatedChangesComponentReport report = ScmDto2Factory.eINSTANCE.createConsolidatedChangesComponentReport();
            // The component count includes unreadable components, so the page share is split
            // across all of them.
            Pager pager = new Pager(rtc, pageDescriptor, component, componentChangeSets, componentMatchings.size(), report);
            // The report is filled in place and returned.
            report = getConsolidatedChanges(rtc, report, pager, componentChangeSets, true, monitor);
            report.setComponentId(component.getItemId());
            report.setComponentName(component.getName());
            componentReport.getReports().add(report);
        }
        componentReport.setInaccessibleComponentCount(inaccessibleCount);
        return componentReport;
    }

    /**
     * Fills the component report in three passes: change infos for items on the page, then name
     * and parent indexes from fetched states, then trees per item that give descent, kind, and
     * initial and final name and parent. The second pass must finish before the third, which reads
     * the indexes.
     */
    private ConsolidatedChangesComponentReport getConsolidatedChanges(ScmTransactionContext rtc,
            ConsolidatedChangesComponentReport report, Pager pager,
            List<ChangeSet> changeSets, boolean createChangeSetInfos, IRepositoryProgressMonitorHandle monitor) 
            throws TeamRepositoryException {

        // State id to handle, so each state is fetched once however many changes mention it.
        Map<UUID, IVersionableHandle> statesToFetch = new HashMap<UUID, IVersionableHandle>();
        for (ChangeSet changeSet : changeSets) {
            // The parent path calculation passes false and gets no change set infos.
            if (createChangeSetInfos) {
                ConsolidatedChangeSetInfo csi = asConsolidatedChangeSetInfo(changeSet);
                report.getChangeSets().put(csi.getItemId(), csi);
            }
            for (IChange change : changeSet.changes()) {
                // create a ConsolidatedChangesReport for each versionable
                IVersionableHandle item = change.item();
                // Changes to items off the page are ignored, and their states are never fetched.
                if (pager.isOnCurrentPage(item.getItemId())) {
                    ConsolidatedItemChanges cr = (ConsolidatedItemChanges)report.getChangesReport(item.getItemId());
                    if (cr == null) {
                        cr = createConsolidatedChangesReport(item);
                        report.getItems().put(item.getItemId(), cr);
                    }
                    // Adds this change's merge state count, null merge entries included.
                    cr.setMergeCount(cr.getMergeCount() + change.mergeStates().size());
                    // One info per change; positions in the item's change list are the indexes
                    // that trees link.
                    ConsolidatedChangeInfo info = asConsolidatedChangeInfo(rtc, change);
                    info.setChangeSetId(changeSet.getItemId());
                    cr.getChanges().add(info);
                    // add the states to be fetched
                    if (change.beforeState() != null) {
                        // Only present states are queued; null merge entries are skipped below.
                        statesToFetch.put(change.beforeState().getStateId(), change.beforeState());
                    }
                    if (change.afterState() != null) {
                        statesToFetch.put(change.afterState().getStateId(), change.afterState());
                    }
                    for (IVersionableHandle merge : change.mergeStates()) {
                        if (merge != null) {
                            statesToFetch.put(merge.getStateId(), merge);
                        }
                    }
                }
            }
        }
        // Dropping references to collections no longer needed lets them be collected during the
        // rest of the pass.
        changeSets = null;
        // get a map of the states for the start and end of this change
        List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>(statesToFetch.values());
        statesToFetch = null;
        // States that the fetch does not return are absent here and end up with -1 indexes.
        Map<UUID,IVersionable> stateMap = fetchStates(rtc, handles);
        // fill out state information, index by stateId
        // this will take care of assigning and storing name and parent information
        Set<ItemId<IFolder>> parentHandles = new HashSet<ItemId<IFolder>>();
        handles = null;
        // Gives every state info its name and parent indexes and gathers the parents of all
        // states.
        for (UUID itemId : report.getVersionableIds()) {
            IConsolidatedItemChanges changesReport = report.getChangesReport(itemId);
            updateStateInfo(changesReport, stateMap, parentHandles);
        }
        stateMap = null;
        // The ItemId set removes duplicates, so each parent folder id is listed once.
        for (ItemId<IFolder> itemId : parentHandles) {
            report.getParents().add(itemId.getItemUUID());
        }
        parentHandles = null;
        
        // determine the overall changes from the list of change information
        // and fill in the appropriate slots in the changes report object
        for (UUID itemId : report.getVersionableIds()) {
            rtc.checkCancelled(monitor);
            IConsolidatedItemChanges changesReport = report.getChangesReport(itemId);
            // Trees of this item's changes, built incrementally in change-list order.
            List<Tree> trees  = new ArrayList<Tree>();
            // Each change starts as its own tree and is compared with every existing tree: no
            // connection adds it, one connection merges, several connections fold them all into
            // one.
            for (int i= 0; i < changesReport.getChanges().size(); i++) {
                Tree newTree = new Tree(changesReport, i);
                List<Tree> connectedTrees = new ArrayList<Tree>(2);
                for (Tree tree : trees) {
                    if (tree.canConnectTo(newTree)) {
                        connectedTrees.add(tree);
                    }
                }
                // Unrelated to every tree so far, so it stays a separate tree.
                if (connectedTrees.isEmpty()) {
                    trees.add(newTree);
                } else if (connectedTrees.size() == 1) {
                    Tree oldTree = connectedTrees.get(0);
                    // merge may return newTree instead of oldTree when the join runs the other
                    // way.
                    Tree mergedTree = oldTree.merge(newTree);
                    // merge returned the new tree instead, so it takes the old tree's place in the
                    // list. Any other disjoint trees are kept.
                    if (mergedTree != oldTree) {
                        trees.remove(oldTree);
                        trees.add(mergedTree);
                    }
                } else {
                    // Each connected tree is removed and absorbs the running result in turn, and
                    // only the final result is added back. Example: a tree ending at S, a tree
                    // starting at T, and a new change from S to T end up as one tree.
                    for (int j = 0; j < connectedTrees.size(); j++) {
                        Tree nextTree = connectedTrees.get(j);
                        trees.remove(nextTree);
                        newTree = nextTree.merge(newTree);
                    }
                    trees.add(newTree);
                }
            }
            ConsolidatedItemChanges cr = (ConsolidatedItemChanges)changesReport;
            // One tree whose changes join into a single chain; one start and one end make it a
            // single line of descent.
            if (trees.size() == 1) {
                // single "line of descent"
                Tree tree = trees.get(0);
                // Unique start and end ids are set independently, so a tree with one start but two
                // ends still reports its start.
                if (tree.getStartStates().size() == 1 && tree.getEndingStates().size() == 1) {
                    cr.setSingleLineOfDescent(true);
                }
                if (tree.getStartStates().size() == 1) {
                    cr.setUniqueStartingStateId(tree.getStartStates().iterator().next());
                }
                if (tree.getEndingStates().size() == 1) {
                    UUID endingState = tree.getEndingStates().iterator().next();
                    cr.setUniqueEndingStateId(endingState);
                    // A null unique end (the item no longer exists) gets no versionable
                    // identifier.
                    if (endingState != null) {
                        cr.setEndingVersionableIdentifier(rtc.getScmMediator().getVersionableIdentifier(endingState));
                    }
                }
            }
            // A single tree gets a plain kind where checkKind can derive one; several trees are
            // compound.
            if (trees.size() == 1) {
                Tree tree = trees.get(0);
                tree.checkKind();
                cr.setKind(tree.getKind());
            } else {
                // Disconnected histories cannot be summarised as one kind.
                cr.setKind(-1); // compound
            }
            // Both read isSingleLineOfDescent, so they have to run after it is set above.
            updateInitialNameAndParent(trees, cr);
            updateFinalNameAndParent(trees, cr);
        }
        return report;
    }

    /**
     * Chooses the final name and parent indexes from every tree's end changes: matching after
     * states vote, with -1 meaning no value yet and -2 a conflict. When a deletion sits among
     * several end points, an agreed value is kept only if every end change's earlier state and the
     * deleted item's last state agree with it. Anything unresolved is reported as -1.
     */
    private void updateFinalNameAndParent(List<Tree> trees, ConsolidatedItemChanges cr) {
        // name and parent determination
        int nameIndex = -1;
        // Index into the item's parent list, or -1 when no single final parent is known.
        int parentIndex = -1;

        // gather end points
        Map<UUID, Set<Integer>> allEndingStates = new HashMap<UUID, Set<Integer>>();
        // Final candidates are the end points of all trees, not just one.
        for (Tree tree : trees) {
            tree.accumulateEndingStates(allEndingStates);
        }

        // NOTE: a deletion can exist with a name not unique to the change and have no final name....
        if (!allEndingStates.isEmpty()) {
            // grab the ending states
            int finalNameIndex = -1;
            // Name and parent the deleted item had just before its deletion.
            int finalParentIndex = -1;
            boolean deletion = false;
            // Example: ends with after states named 3, 3 and 5 leave nameIndex at 3, then 3, then
            // -2.
            for (Map.Entry<UUID, Set<Integer>> entry : allEndingStates.entrySet()) {
                for (Integer index : entry.getValue()) {
                    IConsolidatedChangeInfo info = cr.getChanges().get(index);
                    IConsolidatedStateInfo stateInfo = info.getAfterState();
                    if (stateInfo != null) {
                        // The first after state seen sets the candidate.
                        if (nameIndex == -1) {
                            nameIndex = stateInfo.getNameIndex();
                        } else if (nameIndex != stateInfo.getNameIndex()) {
                            // -2 marks a conflict and is never replaced, because only -1 accepts a
                            // new value.
                            nameIndex = -2;
                        }
                        if (parentIndex == -1) {
                            parentIndex = stateInfo.getParentIndex();
                        } else if (parentIndex != stateInfo.getParentIndex()) {
                            parentIndex = -2;
                        }
                    } else if (info.getBeforeState() != null) {
                        // An end change with no after state but a before state is a deletion; its
                        // last name and parent are kept for the check below.
                        IConsolidatedStateInfo beforeState = info.getBeforeState();
                        finalNameIndex = beforeState.getNameIndex();
                        finalParentIndex = beforeState.getParentIndex();
                        deletion = true;
                    }
                }
            }
            // Only when a deletion competes with surviving end points in a branched history and
            // some index was agreed.
            if (deletion && !cr.isSingleLineOfDescent() && (nameIndex >= 0 || parentIndex >= 0)) {
                for (Map.Entry<UUID, Set<Integer>> entry : allEndingStates.entrySet()) {
                    for (Integer index : entry.getValue()) {
                        IConsolidatedChangeInfo info = cr.getChanges().get(index);
                        IConsolidatedStateInfo stateInfo = info.getBeforeState(); // starting states!
                        if (stateInfo == null) {
                            stateInfo = info.getAfterState(); // can happen - e.g. mods that become fully dropped compounds
                        }
                        if (stateInfo != null) {
                            int stateIndex = stateInfo.getNameIndex();
                            // The candidate survives only if this change's earlier state matches
                            // both the agreed value and the deleted item's last value. Example:
                            // agreed name 3, deleted item named 3, a change whose before name is
                            // 2, so the name becomes -1.
                            if (stateIndex != finalNameIndex || stateIndex != nameIndex) {
                                nameIndex = -1;
                            }
                            stateIndex = stateInfo.getParentIndex();
                            if (stateIndex != finalParentIndex || stateIndex != parentIndex) {
                                parentIndex = -1;
                            }
                        }
                    }
                }
            }
        }
        // The report only ever sees -1 for an unknown value; -2 never leaves this method.
        if (nameIndex < 0)
            nameIndex = -1;
        if (parentIndex < 0)
            parentIndex = -1;
        cr.setFinalNameIndex(nameIndex);
        cr.setFinalParentIndex(parentIndex);
    }

    /**
     * Mirror of the final resolution for start points: before states and real merge states vote on
     * the initial name and parent, additions record the name and parent they were created with,
     * and when an addition competes in a branched history the agreed value must match every start
     * change's later state and the added item's value.
     */
    private void updateInitialNameAndParent(List<Tree> trees, ConsolidatedItemChanges cr) {
        // name and parent determination
        int nameIndex = -1;
        // Index into the item's parent list, or -1 when no single initial parent is known.
        int parentIndex = -1;

        // gather start points
        Map<UUID, Set<Integer>> allStates = new HashMap<UUID, Set<Integer>>();
        // Initial candidates are the start points of all trees.
        for (Tree tree : trees) {
            tree.accumulateStartingStates(allStates);
        }

        if (!allStates.isEmpty()) {
            // grab the starting states
            int initialNameIndex = -1;
            int initialParentIndex = -1;
            // Set when a start change has no before state, i.e. it created the item.
            boolean addition = false;
            for (Map.Entry<UUID, Set<Integer>> entry : allStates.entrySet()) {
                for (Integer index : entry.getValue()) {
                    IConsolidatedChangeInfo info = cr.getChanges().get(index);
                    // The state the change began from; its values vote like the after states in
                    // the final resolution.
                    IConsolidatedStateInfo stateInfo = info.getBeforeState();
                    if (stateInfo != null) {
                        if (nameIndex == -1) {
                            nameIndex = stateInfo.getNameIndex();
                        } else if (nameIndex != stateInfo.getNameIndex()) {
                            nameIndex = -2;
                        }
                        if (parentIndex == -1) {
                            parentIndex = stateInfo.getParentIndex();
                        } else if (parentIndex != stateInfo.getParentIndex()) {
                            parentIndex = -2;
                        }
                    } else if (info.getAfterState() != null) {
                        // An addition's first name and parent stand as its initial values.
                        IConsolidatedStateInfo afterState = info.getAfterState();
                        initialNameIndex = afterState.getNameIndex();
                        initialParentIndex = afterState.getParentIndex();
                        addition = true;
                    }
                    // Merge states with an id are also starting points and vote too; placeholders
                    // with no id are skipped.
                    for (IConsolidatedStateInfo mi : info.getMergeStates()) {
                        if (mi.getStateId() != null) {
                            if (nameIndex == -1) {
                                nameIndex = mi.getNameIndex();
                            } else if (nameIndex != mi.getNameIndex()) {
                                nameIndex = -2;
                            }
                            if (parentIndex == -1) {
                                parentIndex = mi.getParentIndex();
                            } else if (parentIndex != mi.getParentIndex()) {
                                parentIndex = -2;
                            }
                        }
                    }
                }
            }
            // Only when an addition competes with other start points in a branched history and
            // some index was agreed.
            if (addition && !cr.isSingleLineOfDescent() && (nameIndex >= 0 || parentIndex >= 0)) {
                for (Map.Entry<UUID, Set<Integer>> entry : allStates.entrySet()) {
                    for (Integer index : entry.getValue()) {
                        IConsolidatedChangeInfo info = cr.getChanges().get(index);
                        IConsolidatedStateInfo stateInfo = info.getAfterState(); // ending states!
                        if (stateInfo == null) {
                            stateInfo = info.getBeforeState(); // can happen - e.g. deltas with only state-less merges
                        }
                        if (stateInfo != null) {
                            int stateIndex = stateInfo.getNameIndex();
                            // The candidate survives only if this change's later state matches
                            // both the agreed value and the added item's value.
                            if (stateIndex != initialNameIndex || stateIndex != nameIndex) {
                                nameIndex = -1;
                            }
                            stateIndex = stateInfo.getParentIndex();
                            if (stateIndex != initialParentIndex || stateIndex != parentIndex) {
                                parentIndex = -1;
                            }
                        }
                    }
                }
            }
        }
        // -2 conflicts and absent values both end as -1.
        if (nameIndex < 0)
            nameIndex = -1;
        if (parentIndex < 0)
            parentIndex = -1;
        cr.setInitialNameIndex(nameIndex);
        cr.setInitialParentIndex(parentIndex);
    }

    /**
     * Groups the given change sets by the id of the component they belong to.
     * 
     * @param rtc the ScmTransactionContext in which this API was called
     * @param changeSets the change sets to group
     * @return map from component id to the change sets of that component
     */
    private Map<UUID, List<ChangeSet>> verifySameComponent(ScmTransactionContext rtc, List<ChangeSet> changeSets) throws TeamRepositoryException {
        // Component id to change sets in input order; every change set is placed in exactly one
        // list.
        Map<UUID, List<ChangeSet>> components = new HashMap<UUID, List<ChangeSet>>();
        for (Iterator<ChangeSet> iterator = changeSets.iterator(); iterator.hasNext(); ) {
            ChangeSet changeSet = iterator.next();
            IComponentHandle componentHandle = changeSet.getComponent();
            // Item-id lookup, so handles to the same component share one list.
            if (components.containsKey(componentHandle.getItemId())) {
                components.get(componentHandle.getItemId()).add(changeSet);
            } else {
                List<ChangeSet> changes = new ArrayList<ChangeSet>();
                changes.add(changeSet);
                components.put(componentHandle.getItemId(), changes);
            }
        }
        return components;
    }

    /**
     * Public entry: computes possible paths for the given parent folders from one component's
     * change sets. Change sets spanning several components raise IllegalArgumentException, and
     * with no change sets next() on the empty key set throws NoSuchElementException.
     */
    public IConsolidatedChangeSetsPathReport calculateParentPaths(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle, 
            IComponentHandle[] componentHandles, IChangeSetHandle[] changeSetHandles, 
            UUID[] parentIds, IVersionableHandle[] versionableHandles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        List<ChangeSet> changeSets = rtc.fetchLatest(Arrays.asList(changeSetHandles));
        Map<UUID, List<ChangeSet>> componentMatchings = verifySameComponent(rtc, changeSets);
        // Multiple components are rejected before any state is fetched.
        if (componentMatchings.size() > 1) {
            throw new IllegalArgumentException();
        }
        // Handle from the single component id, used for matching and for the report's component
        // id.
        IComponentHandle component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentMatchings.keySet().iterator().next(), null);
        // Only the requested folders that appear among the given versionables are treated as on
        // the page.
        Pager pager = new Pager(parentIds, versionableHandles);
        // Runs the per-item pass for those folders only, without change set infos.
        ConsolidatedChangesComponentReport report = getConsolidatedChanges(rtc, ScmDto2Factory.eINSTANCE.createConsolidatedChangesComponentReport(), pager, changeSets, false, monitor);
        // Every requested folder gets an entry in the path report, even if it has no changes.
        report.getParentFolderIds().addAll(Arrays.asList(parentIds));
        // Without a workspace no history is consulted; paths come only from the changes.
        if (workspaceHandle == null) {
            ConsolidatedChangeSetsPathReport paths = calculateParentPaths(rtc, null, report, monitor);
            paths.setComponentId(component.getItemId());
            return paths;
        }
        // History is used only when the component is among those given.
        for (int i=0; i<componentHandles.length; i++) {
            // Match by item id, so differing states of the component handle still match.
            if (componentHandles[i].sameItemId(component)) {
                ServiceConfigurationProvider configProvider = ServiceConfigurationProvider.FACTORY.create(workspaceHandle, component);
                ConsolidatedChangeSetsPathReport paths = calculateParentPaths(rtc, configProvider, report, monitor);
                paths.setComponentId(component.getItemId());
                return paths;
            }
        }
        ConsolidatedChangeSetsPathReport paths = calculateParentPaths(rtc, null, report, monitor); // workspace and workspace descriptor mismatch, shouldn't find any paths, but still work to return change set info
        paths.setComponentId(component.getItemId());
        return paths;
    }

    /**
     * Creates a path entry for every requested folder, then splits the report's parent folders
     * into those without changes, resolved from workspace history when a configuration is
     * available, and those with changes, resolved recursively from their own change data.
     */
    private ConsolidatedChangeSetsPathReport calculateParentPaths(ScmTransactionContext rtc, ServiceConfigurationProvider configProvider, 
            ConsolidatedChangesComponentReport report, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // Entries created in the loop below are filled by the later steps.
        ConsolidatedChangeSetsPathReport pathReport = ScmDto2Factory.eINSTANCE.createConsolidatedChangeSetsPathReport();
        // One empty entry per requested folder.
        for (UUID parentFolderId : report.getParentFolderIds()) {
            ConsolidatedParentPathInfo parentPathInfo = ScmDto2Factory.eINSTANCE.createConsolidatedParentPathInfo();
            pathReport.getParents().put(parentFolderId, parentPathInfo);
        }

        // separate the parent folders without changes from those with changes
        List<IVersionableHandle> unchangedParents = new ArrayList<IVersionableHandle>();
        // Keyed by folder id so the recursive step can remove folders as it resolves them.
        Map<UUID, IVersionableHandle> parentsWithChanges = new HashMap<UUID, IVersionableHandle>();
        // The parents gathered from all on-page states; a parent with its own changes report is
        // itself a changed item.
        for (Iterator iterator = report.getParents().iterator(); iterator.hasNext(); ) {
            UUID parentInfo = (UUID) iterator.next();
            IFolderHandle folderHandle = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(parentInfo, null);
            // No changes report means the folder was not changed in these change sets.
            if (report.getChangesReport(parentInfo) == null) {
                unchangedParents.add(folderHandle);
            } else {
                parentsWithChanges.put(parentInfo, folderHandle);

            }
        }
        // History lookup runs only when there is something to look up and a configuration to look
        // it up in.
        if (!unchangedParents.isEmpty() && configProvider != null) {
            List<IVersionableHandle> parentsWithoutPaths = new ArrayList<IVersionableHandle>();
            // The loop pairs ancestorReports[i] with unchangedParents.get(i).
            IAncestorReport[] ancestorReports = determineAncestorsInHistory(rtc, configProvider, unchangedParents.toArray(new IVersionableHandle[unchangedParents.size()]), monitor);
            for (int i = 0; i < ancestorReports.length; i++) {
                IAncestorReport ar = ancestorReports[i];
                IVersionableHandle handle = unchangedParents.get(i);
                // A null path means the folder has no ancestors in that history.
                String path = getPath(ar);
                // Unresolved folders are retried by the defaulting step below.
                if (path == null) {
                    parentsWithoutPaths.add(handle);
                } else {
                    IConsolidatedParentPathInfo parentPathInfo = pathReport.getParentInfo(handle.getItemId());
                    parentPathInfo.getPossiblePaths().add(path);
                    ((ConsolidatedParentPathInfo)parentPathInfo).setPathInContext(true);
                    ((ConsolidatedParentPathInfo)parentPathInfo).setBestPathIndex(parentPathInfo.getPossiblePaths().size()-1);
                }
            }
            // Only folders with no path go on to the defaulting step.
            unchangedParents = parentsWithoutPaths;
        }
        // Folders with no path found get no best path and are marked out of context.
        if (!unchangedParents.isEmpty()) {
            for(IVersionableHandle handle : unchangedParents) {
                IConsolidatedParentPathInfo parentPathInfo = pathReport.getParentInfo(handle.getItemId());
                ((ConsolidatedParentPathInfo)parentPathInfo).setBestPathIndex(-1);
                ((ConsolidatedParentPathInfo)parentPathInfo).setPathInContext(false);
            }
        }

        // walk up ancestor tree and correlate change set data with ancestors to match to the history
        while (!parentsWithChanges.isEmpty()) {
            // Any remaining folder; the recursive call removes every changed folder it reaches, so
            // each is resolved once.
            UUID startId = parentsWithChanges.keySet().iterator().next();
            updatePathForParentWithChanges(report, pathReport, startId, parentsWithChanges);
            parentsWithChanges.remove(startId);
        }
        return pathReport;
    }

    /**
     * Resolves a changed folder's paths after first resolving any changed parents, then picks a
     * best path. The folder is removed from the pending map before recursing, so chains of parents
     * terminate even when they loop back.
     */
    private void updatePathForParentWithChanges(ConsolidatedChangesComponentReport report,
            ConsolidatedChangeSetsPathReport pathReport, UUID parentId, Map<UUID, IVersionableHandle> parentsWithChanges) {
        // Removal before recursion keeps a parent cycle from recursing forever.
        parentsWithChanges.remove(parentId);
        IConsolidatedItemChanges changesReport = report.getChangesReport(parentId);
        List<UUID> parents = changesReport.getParents();
        // A changed folder with no recorded parent is treated as the root and gets the root path
        // only.
        if (parents.isEmpty()) {
            ConsolidatedParentPathInfo info = (ConsolidatedParentPathInfo)pathReport.getParentInfo(parentId);
            info.getPossiblePaths().clear();
            info.getPossiblePaths().add(PATH_SEPARATOR);
            info.setBestPathIndex(info.getPossiblePaths().size()-1);
            info.setPathInContext(true);
            return;
        }
        // Depth first: parents with changes get their paths before this folder uses them.
        for (UUID uuid : parents) {
            if (parentsWithChanges.containsKey(uuid)) {
                updatePathForParentWithChanges(report, pathReport, uuid, parentsWithChanges);
            }
        }
        // A set, so the same path reached from several states is listed once.
        Set<String> possiblePaths = new HashSet<String>();
        // One name and one parent: each parent path gets the name appended. Example: parent paths
        // "/a" and "/b" with name "x" give "/a/x" and "/b/x".
        if (changesReport.getNames().size() == 1 && changesReport.getParents().size() == 1) {
            // one parent, one end point
            IConsolidatedParentPathInfo parentInfo = pathReport.getParentInfo(changesReport.getParents().get(0));
            String name = changesReport.getNames().get(0);
            for (String path : parentInfo.getPossiblePaths()) {
                possiblePaths.add(appendPath(path, name));
            }
        } else {
            for (IConsolidatedChangeInfo change : changesReport.getChanges()) {
                possiblePaths.addAll(getPossiblePaths(change.getAfterState(), changesReport, pathReport));
                possiblePaths.addAll(getPossiblePaths(change.getBeforeState(), changesReport, pathReport));
                for (IConsolidatedStateInfo state : change.getMergeStates()) {
                    possiblePaths.addAll(getPossiblePaths(state, changesReport, pathReport));
                }
            }
        }
        // New paths are added to any already present for the folder.
        ConsolidatedParentPathInfo info = (ConsolidatedParentPathInfo)pathReport.getParentInfo(parentId);
        info.getPossiblePaths().addAll(possiblePaths);
        // One candidate is the best by default; the context flag is copied when there is a single
        // parent.
        if (info.getPossiblePaths().size() == 1) {
            info.setBestPathIndex(0);
            // propagate definitive pathInContext calculation from parent
            if (changesReport.getParents().size() == 1) {
                IConsolidatedParentPathInfo parentInfo = pathReport.getParentInfo(changesReport.getParents().get(0));
                info.setPathInContext(parentInfo.isPathInContext());
            }
        } else {
            // Several candidates, or none: the best path is built from the final parent's best
            // path and the final name, when both are known.
            info.setBestPathIndex(-1);
            int fpi = changesReport.getFinalParentIndex();
            int fni = changesReport.getFinalNameIndex();
            // heuristic search for the best path
            if (fpi != -1 && fni != -1) {
                // Example: final parent best path "/src" and final name "Main" give "/src/Main";
                // if already listed it becomes the best index, otherwise it is appended and
                // chosen.
                UUID fp = changesReport.getParents().get(fpi);
                IConsolidatedParentPathInfo parentInfo = pathReport.getParentInfo(fp);
                int bpi = parentInfo.getBestPathIndex();
                if (bpi != -1) {
                    String bp = parentInfo.getPossiblePaths().get(bpi);
                    String bestPath = appendPath(bp, changesReport.getNames().get(fni));
                    // Finding the built path among the candidates marks it as the best.
                    int index = info.getPossiblePaths().indexOf(bestPath);
                    if (index == -1) {  // add the best guess for an absolute fit
                        info.getPossiblePaths().add(bestPath);
                        info.setBestPathIndex(info.getPossiblePaths().size()-1);
                    } else { // match found! a strong hint that paths have been traversed
                        info.setBestPathIndex(index); 
                    }
                    info.setPathInContext(parentInfo.isPathInContext()); // propagate.....
                }
            }
        }
    }

    /**
     * Paths a single state can give: its name appended to each possible path of its parent, read
     * from the item's name and parent lists.
     */
    private Collection<String> getPossiblePaths(IConsolidatedStateInfo state, IConsolidatedItemChanges changesReport, ConsolidatedChangeSetsPathReport pathReport) {
        // A state that the fetch did not return has name index -1 and gives no path.
        if (state == null || state.getStateId() == null || state.getNameIndex() == -1) 
            return Collections.emptyList();
        // Index comes from updateStateInfo, so it points into this item's name list.
        String name = changesReport.getNames().get(state.getNameIndex());
        UUID parent = changesReport.getParents().get(state.getParentIndex());
        IConsolidatedParentPathInfo info = pathReport.getParentInfo(parent);
        // Common case of one parent path avoids building a set.
        if (info.getPossiblePaths().size() == 1) {
            return Collections.singletonList(appendPath(info.getPossiblePaths().get(0), name));
        }
        Set<String> paths = new HashSet<String>();
        for (String parentPath : info.getPossiblePaths()) {
            paths.add(appendPath(parentPath, name));
        }
        return paths;
    }

    /**
     * Joins a parent path and a name with exactly one separator: "/" and "a" give "/a", "/x" and
     * "a" give "/x/a".
     */
    private String appendPath(String bp, String name) {
        // handles the case where the path is already been terminated with or without PATH_SEPARATOR
        if (bp.endsWith(PATH_SEPARATOR)) {
            return bp + name;
        }
        return bp + PATH_SEPARATOR + name;
    }

    /**
     * Builds a path from an ancestor report: no pairs gives null, one pair (the root) gives "/",
     * and otherwise every name after the root is joined, e.g. pairs root, "src", "main" give
     * "/src/main".
     */
    private String getPath(IAncestorReport ar) {
        if (ar.getNameItemPairs().size() == 0)
            return null;
        if (ar.getNameItemPairs().size() == 1)
            return PATH_SEPARATOR;
        // otherwise leave off the root info.....
        StringBuffer buffer = new StringBuffer();
        // Starts at 1 because the first pair is the root, which has no name in the path.
        for (int i=1; i<ar.getNameItemPairs().size(); i++) {
            final INameItemPair pair = ar.getNameItemPairs().get(i);
            buffer.append(PATH_SEPARATOR);
            buffer.append(pair.getName());
        }
        return buffer.toString();
    }

    /**
     * Fills name and parent indexes for every state info of the item's changes, looking each state
     * up by id in the fetched map.
     */
    private void updateStateInfo(IConsolidatedItemChanges report, Map<UUID, IVersionable> stateMap, Set<ItemId<IFolder>> parentHandles) {
        for (IConsolidatedChangeInfo change : report.getChanges()) {
            IConsolidatedStateInfo afterState = change.getAfterState();
            if (afterState != null) {
                updateStateInfo(report, afterState, stateMap.get(afterState.getStateId()), parentHandles);
            }
            IConsolidatedStateInfo beforeState = change.getBeforeState();
            if (beforeState != null) {
                updateStateInfo(report, beforeState, stateMap.get(beforeState.getStateId()), parentHandles);
            }
            for (IConsolidatedStateInfo mergeState : change.getMergeStates()) {
                // Placeholders with no state id keep the -1 indexes given at creation.
                if(mergeState.getStateId() != null) {
                    updateStateInfo(report, mergeState, stateMap.get(mergeState.getStateId()), parentHandles);
                }
            }
        }		
    }

    /**
     * Records the state's name and parent as indexes into the item's lists, adding new values and
     * reusing matching ones. All changed parents are also collected for the report. A state that
     * the fetch did not return gets -1 for both.
     */
    private void updateStateInfo(IConsolidatedItemChanges report, IConsolidatedStateInfo stateInfo, IVersionable state, Set<ItemId<IFolder>> parentHandles) {
        // A state the fetch did not return has no name or parent to record.
        if (state == null) {
            ((ConsolidatedStateInfo)stateInfo).setNameIndex(-1);
            ((ConsolidatedStateInfo)stateInfo).setParentIndex(-1);
            return;
        }
        String name = state.getName();
        // Linear search by equals, so equal names share one index. Example: names ["a"] and name
        // "b" append "b" at index 1.
        int nameIndex =  report.getNames().indexOf(name);
        if (nameIndex == -1) {
            report.getNames().add(name);
            nameIndex = report.getNames().size()-1;
        }
        ((ConsolidatedStateInfo)stateInfo).setNameIndex(nameIndex);
        IFolderHandle parent = state.getParent();
        // A state with no parent gets parent index -1 and is not collected as a parent folder.
        if (parent == null) {
            ((ConsolidatedStateInfo)stateInfo).setParentIndex(-1); // no parent
        } else {
            parentHandles.add(new ItemId<IFolder>(parent));
            // Parent folder ids are deduplicated the same way as names.
            int parentIndex =  report.getParents().indexOf(parent.getItemId());
            if (parentIndex == -1) {
                report.getParents().add(parent.getItemId());
                parentIndex = report.getParents().size()-1;
            }
            ((ConsolidatedStateInfo)stateInfo).setParentIndex(parentIndex);
        }
    }

    /**
     * Fetches states in batches of at most 2048 and maps them by state id; an empty list makes no
     * fetch.
     */
    private Map<UUID, IVersionable> fetchStates(ScmTransactionContext rtc, List<IVersionableHandle> handles) throws TeamRepositoryException {
        // fetch the states in batches of at most 2048
        int size = handles.size();
        // Example: 5000 handles are fetched as 2048, 2048 and 904.
        int left = size;  // get this many total
        int from = 0;
        // Capacity chosen so the expected entries fit without the map resizing at its default load
        // factor.
        Map<UUID, IVersionable> stateMap = new HashMap<UUID, IVersionable>(size * 4/3);        
        IInternalScmItemService scmItemService = rtc.scmItemService();
        while (left != 0) {
            int toFetch = Math.min(2048, left);
            // COMPLETE asks for full states, as the names and parents are read later.
            IVersionable[] states = scmItemService.fetchStatesTrusted(
                    handles.subList(from, from + toFetch).toArray(new IVersionableHandle[toFetch]),
                    IScmItemService.COMPLETE);
            for (IVersionable v : states) {
                // States not returned are left out of the map, and their infos later get -1
                // indexes.
                if (v != null) {
                    stateMap.put(v.getStateId(), v);
                }
            }
            left -= toFetch;
            from += toFetch;
        }
        return stateMap;
    }

    /**
     * A new per-item report that collects that item's changes.
     */
    private ConsolidatedItemChanges createConsolidatedChangesReport(IVersionableHandle item) {
        ConsolidatedItemChanges itemChanges = ScmDto2Factory.eINSTANCE.createConsolidatedItemChanges();
        itemChanges.setVersionableHandle(item);
        return itemChanges;
    }

    /**
     * Converts a change: kind and states are copied, with null before or after states staying
     * null. Null merge entries become placeholders, so every merge state keeps a position. Indexes
     * are filled later by updateStateInfo, and the change set id by the caller.
     */
    private ConsolidatedChangeInfo asConsolidatedChangeInfo(ScmTransactionContext rtc, IChange change) throws TeamRepositoryException {
        IScmDataMediator scmMediator = rtc.getScmMediator();
        ConsolidatedChangeInfo info = ScmDto2Factory.eINSTANCE.createConsolidatedChangeInfo();
        info.setKind(change.kind());
        info.setBeforeState(asConsolidatedStateInfo(scmMediator, change.beforeState()));
        info.setAfterState(asConsolidatedStateInfo(scmMediator, change.afterState()));
        // Placeholders carry -1 indexes and no state id, which later code skips.
        for (IVersionableHandle mergeState : change.mergeStates()) {
            IConsolidatedStateInfo si = asConsolidatedStateInfo(scmMediator, mergeState);
            if (si == null) {   // null merge state gets a placeholder with no state
                ConsolidatedStateInfo stateInfo = ScmDto2Factory.eINSTANCE.createConsolidatedStateInfo();
                stateInfo.setStateId(null);
                stateInfo.setVersionableIdentifier(null);
                stateInfo.setNameIndex(-1);
                stateInfo.setParentIndex(-1);
                si = stateInfo;
            }
            info.getMergeStates().add(si);
        }
        return info;
    }

    /**
     * Returns null for a missing state; otherwise an info carrying the state id and the identifier
     * the mediator gives for it, with indexes left for updateStateInfo.
     */
    private IConsolidatedStateInfo asConsolidatedStateInfo(IScmDataMediator scmMediator, IVersionableHandle state) throws TeamRepositoryException { 
        if (state == null) {
            return null;
        } else {
            UUID stateId = state.getStateId();
            ConsolidatedStateInfo info = ScmDto2Factory.eINSTANCE.createConsolidatedStateInfo();
            info.setStateId(stateId);
            info.setVersionableIdentifier(scmMediator.getVersionableIdentifier(stateId));
            return info;
        }
    }

    /**
     * Copies the change set's id, active flag, author, comment and last update date into the
     * report's summary.
     */
    private ConsolidatedChangeSetInfo asConsolidatedChangeSetInfo(ChangeSet changeSet) {
        ConsolidatedChangeSetInfo csi = ScmDto2Factory.eINSTANCE.createConsolidatedChangeSetInfo();
        csi.setItemId(changeSet.getItemId());
        csi.setActive(changeSet.isActive());
        csi.setAuthor(changeSet.getAuthor());
        csi.setComment(changeSet.getComment());
        csi.setLastUpdateDate(changeSet.getLastUpdatedDate());
        return csi;
    }

    /**
     * Resolves the configuration and history for the workspace and component, then runs the
     * ancestor operation over the handles; the caller reads the result by the same index as the
     * input.
     */
    private IAncestorReport[] determineAncestorsInHistory(ScmTransactionContext rtc, ServiceConfigurationProvider configProvider,
            IVersionableHandle[] versionableItemHandles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        DetermineAncestorHintsOperation.HistoryTriple triple = DetermineAncestorHintsOperation.getHistoryTriple(rtc, configProvider);
        DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, configHandle, triple, versionableItemHandles);
        return op.run(monitor);
    }

}
