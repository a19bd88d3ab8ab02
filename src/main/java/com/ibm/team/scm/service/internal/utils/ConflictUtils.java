/*
 * Maintains the per-component list of merge conflicts in an SCM workspace and derives views of it.
 * updateConflicts folds an ItemReportStore of per-item states into the conflict list: it drops
 * user-resolved items, creates conflicts for newly conflicted items and refreshes the state ids of
 * existing ones. It then asks property participants to rebuild each touched conflict's merge
 * details. A separate incidental path runs prepareForIncidentalAnalysis,
 * determineIncidentalConflictResolutions and processIncidentalResolutions in that order, all
 * filling the same SelectionTable and property cache, to choose which incidental conflicts can be
 * resolved. The getProposedState methods check a conflict's state ids for consistency and pick the
 * state it should move to.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.MergeDetail;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.IVersionablePropertyParticipant;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.extension.property.PropertyParticipantRegistry;
import com.ibm.team.scm.service.internal.operations.ConflictGroupAnalysisOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * This class contains internally useful utilities for working with conflicts
 */
@SuppressWarnings("nls")
public class ConflictUtils {
    /**
     * Entry point for a component entry; any null argument is rejected with a wrapped
     * IllegalArgumentException before anything is read.
     */
    public static void updateConflicts(ComponentEntry ce, ItemReportStore itemUpdateReportPieces,
            List<? extends IVersionableHandle> desiredConflictResolutionListUUIDOnly, ScmTransactionContext rtc,
            HistoricEntry.OperationKind kind) throws TeamRepositoryException {
        if (ce == null || itemUpdateReportPieces == null || rtc == null || desiredConflictResolutionListUUIDOnly == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // The conflict list edited below belongs to the transaction's working copy for this
        // operation kind, not to ce itself. The workspace and component, however, are still read
        // from ce.
        ComponentEntry ceWorking = rtc.getWorkingCopy(ce, kind);
        updateConflicts(ce.getWorkspace(), ceWorking.getConflicts(), itemUpdateReportPieces,
                desiredConflictResolutionListUUIDOnly, ce.getComponent(), rtc);
    }

    /**
     * Indexes each conflict's versionable by item id. If two conflicts share an item id, the later
     * one in the list wins.
     */
    public static Map<UUID, IVersionableHandle> getConflictedItems(List<Conflict> conflicts) {
        Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();
        for (Conflict c : conflicts) {
            result.put(c.getVersionable().getItemId(), c.getVersionable());
        }
        return result;
    }

    /**
     * Returns only item ids, so duplicate conflicts on one item collapse to a single entry; an
     * entry with no conflicts yields an empty set.
     */
    public static Set<UUID> getConflictedItemIds(ComponentEntry ce) {
        if (ce == null) {
            throw new IllegalArgumentException();
        }

        Set<UUID> result = new HashSet<UUID>(ce.getConflicts().size());
        for (int i = 0; i < ce.getConflicts().size(); i++) {
            Conflict conf = ce.getConflicts().get(i);
            result.add(conf.getVersionable().getItemId());
        }

        return result;
    }

    public static Map<UUID, IVersionableHandle> getConflictedItems(ComponentEntry componentEntry) {
        if (componentEntry == null) {
            throw new IllegalArgumentException();
        }

        // The initial capacity is the raw conflict count, so larger lists may trigger one rehash;
        // the result is the same as the List-based overload.
        Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>(componentEntry.getConflicts()
                .size());
        for (int i = 0; i < componentEntry.getConflicts().size(); i++) {
            Conflict conf = componentEntry.getConflicts().get(i);
            IVersionableHandle versionable = conf.getVersionable();
            result.put(versionable.getItemId(), versionable);
        }

        return result;
    }

    /**
     * Keeps only conflicts flagged incidental, keyed by item id. The capacity size/0.75 lets that
     * many entries fit without a rehash; for example, 6 conflicts give capacity 8, whose default
     * threshold is 6.
     */
    public static Map<UUID, IVersionableHandle> getIncidentalConflictedItems(Map<UUID, Conflict> conflicts) {
        if (conflicts == null) {
            throw new IllegalArgumentException();
        }
        Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>(
                (int) ((double) conflicts.size() / 0.75));
        for (Conflict conf : conflicts.values()) {
            if (conf.isIncidental()) {
                IVersionableHandle versionable = conf.getVersionable();
                UUID itemId = versionable.getItemId();
                result.put(itemId, versionable);
            }
        }
        return result;
    }

    public static Map<UUID, IVersionableHandle> getConflictedItems(Map<UUID, Conflict> conflicts) {
        if (conflicts == null) {
            throw new IllegalArgumentException();
        }

        Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>(conflicts.size());
        for (Conflict conf : conflicts.values()) {
            IVersionableHandle versionable = conf.getVersionable();
            result.put(versionable.getItemId(), versionable);
        }

        return result;
    }

    /**
     * Keyed by proposed state id rather than item id, so later code can map a fetched state back
     * to its item. Each value is a handle of the item's own type that carries both the item id and
     * that state.
     */
    public static Map<UUID, IVersionableHandle> getIncidentalConflictedProposedStateHandles(
            Map<UUID, Conflict> conflicts) {
        if (conflicts == null) {
            throw new IllegalArgumentException();
        }

        Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>(
                (int) ((double) conflicts.size() / 0.75));
        for (Conflict conf : conflicts.values()) {
            if (conf.isIncidental()) {
                // getProposedStateForIncidental can return null. For example, selected S with
                // merge S and proposed null gives the proposed null; such items are skipped here.
                UUID proposed = getProposedStateForIncidental(conf);
                if (proposed != null) {
                    IVersionableHandle versionable = conf.getVersionable();
                    UUID itemId = versionable.getItemId();
                    result.put(proposed, (IVersionableHandle) versionable.getItemType().createItemHandle(itemId,
                            proposed));
                }
            }
        }
        return result;
    }

    /**
     * Keys conflicts by item id; with duplicate item ids the last conflict in the entry's list is
     * kept.
     */
    public static Map<UUID, Conflict> createConflictMap(ComponentEntry ce) {
        List<Conflict> conflicts = ce.getConflicts();
        Map<UUID, Conflict> result = new HashMap<UUID, Conflict>(conflicts.size());
        for (Conflict c : conflicts) {
            result.put(c.getVersionable().getItemId(), c);
        }
        return result;
    }

    public static Map<UUID, Conflict> createConflictMap(List<Conflict> conflicts) {
        Map<UUID, Conflict> result = new HashMap<UUID, Conflict>(conflicts.size());
        for (Conflict c : conflicts) {
            result.put(c.getVersionable().getItemId(), c);
        }
        return result;
    }

    /**
     * Like createConflictMap, but non-incidental conflicts are skipped.
     */
    public static Map<UUID, Conflict> createIncidentalConflictMap(List<Conflict> conflicts) {
        Map<UUID, Conflict> result = new HashMap<UUID, Conflict>((int) ((double) conflicts.size() / 0.75));
        for (Conflict c : conflicts) {
            if (c.isIncidental()) {
                result.put(c.getVersionable().getItemId(), c);
            }
        }
        return result;
    }

    /**
     * Calculates the actual conflicts to present for the provided component
     * entry.
     * 
     * @param ce
     * @param rtc
     * @return
     * @throws TeamRepositoryException
     */
    public static Map<UUID, Boolean> calculateConflictsForActivity(ComponentEntry ce, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // The result maps each conflicted item to TRUE when the item's current state in the
        // configuration differs from the after state of the active change touching it. It is FALSE
        // when no active change touches the item or the two states agree.
        Map<UUID, Conflict> conflicts = createConflictMap(ce);
        Map<UUID, Boolean> result = new HashMap<UUID, Boolean>(conflicts.size());
        Map<UUID, IChange> changeMap = new HashMap<UUID, IChange>();
        List<VersionableHandle> items = new ArrayList<VersionableHandle>();
        List<ChangeSet> changeSets = rtc.fetchLatest(HistoryGraphUtil.activeChangeSetHandles(rtc,
                ce.getHistoryGraphNode()));
        // If several active change sets change the same item, the change seen last overwrites
        // changeMap, while items may collect duplicate handles.
        for (ChangeSet cs : changeSets) {
            for (Change change : cs.getChanges()) {
                if (conflicts.containsKey(change.getItem().getItemId())) {
                    items.add((VersionableHandle) change.getItem());
                    changeMap.put(change.getItem().getItemId(), change);
                }
            }
        }
        ConfigurationHandle ch = rtc.getConfigForComponentEntry(ce);
        Map<UUID, StateSelection> states = ScmServiceInternal.internalRetrieveStateSelectionsForItems(ch, items, rtc);
        for (UUID itemId : conflicts.keySet()) {
            StateSelection ss = states.get(itemId);
            Change change = (Change) changeMap.get(itemId);
            // No active change for this item, so it never counts as a conflict to present.
            if (change == null) {
                result.put(itemId, Boolean.FALSE);
            } else {
                UUID expectedState = change.getAfter();
                UUID realState = ss == null ? null : ss.getState();
                // A missing selection is treated as a null state. For example, if the item is
                // absent and the change's after state is null (a deletion), the states agree and
                // the result is FALSE; a non-null after state gives TRUE.
                if (realState == null) {
                    if (expectedState == null) {
                        result.put(itemId, Boolean.FALSE);
                    } else {
                        result.put(itemId, Boolean.TRUE);
                    }
                } else {
                    result.put(itemId, !realState.equals((Object) expectedState));
                }
            }
        }
        return result;
    }

    /**
     * Aggregates data contained in the <code>itemReportStore</code>,
     * computes and sets the correct set of conflicts in the provided
     * conflict list. If the resolved items appear within the conflict
     * list then those will be removed from that list. All other items that
     * appear within the conflicts map will have their data checked against the
     * <code>itemReportStore</code>.
     * 
     * @param workspaceHandle
     * @param conflictList
     * @param itemReportStore
     * @param resolutions
     * @param component
     * @param rtc
     * @throws TeamRepositoryException
     */

    public static void updateConflicts(IWorkspaceHandle workspaceHandle, List<Conflict> conflictList,
            ItemReportStore itemReportStore, List<? extends IVersionableHandle> resolutions, IComponentHandle component,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // Snapshot of the report's item ids; only existing conflicts whose item appears here have
        // their states refreshed.
        Set<UUID> affectedItems = new HashSet<UUID>(itemReportStore.keySet());
        Map<UUID, Conflict> conflicts = createConflictMap(conflictList);
        // A second, separate map keeps each conflict as it was before this call. It is used later
        // as the old side when the participants compute merge details.
        Map<UUID, Conflict> originalConflicts = createConflictMap(conflictList);
        Set<UUID> userResolvedItemIds = ConfigUtil.getItemIds(resolutions);
        boolean changed = false;
        // Collects every conflict that was created or had a state changed, so that its merge
        // details are recomputed at the end.
        Map<UUID, Conflict> toCallback = new HashMap<UUID, Conflict>(
                (int) ((double) conflictList.size() / 0.75));

        // handle user resolved

        if (!userResolvedItemIds.isEmpty()) {
            // Removing user resolutions first means that an item which is both resolved and
            // reported as newly conflicted falls into newlyConflictedItems below and gets a fresh
            // conflict.
            conflicts.keySet().removeAll(userResolvedItemIds);
            changed = true;
        }

        Set<UUID> conflictedItemsToBeUpdated = new HashSet<UUID>(conflicts.keySet());
        conflictedItemsToBeUpdated.retainAll(affectedItems);
        Set<UUID> newlyConflictedItems = new HashSet<UUID>(itemReportStore.newlyConflictedItemIds());
        // Items already holding a surviving conflict are updated in place instead of being
        // recreated.
        newlyConflictedItems.removeAll(conflicts.keySet());

        Map<UUID, Conflict> newItemToConflictMap = new HashMap<UUID, Conflict>();
        for (UUID id : newlyConflictedItems) {
            // createConflict fills the conflict from the report and already computes its merge
            // details once; it is also put in toCallback, so the details are computed again after
            // the list is rewritten.
            Conflict conflict = createConflict(workspaceHandle, id, itemReportStore, rtc);
            toCallback.put(id, conflict);
            newItemToConflictMap.put(id, conflict);
            conflicts.put(id, conflict);
            changed = true;
        }

        for (UUID id : conflictedItemsToBeUpdated) {
            Conflict c = conflicts.get(id);
            UUID newProposed = itemReportStore.getProposedCurrent(id);
            UUID newSelected = itemReportStore.getSelectedCurrent(id);
            UUID newAncestor = itemReportStore.getCommonAncestor(id);
            UUID newMerge = itemReportStore.getMergeState(id);
            boolean newIncidental = itemReportStore.isIncidentalConflicted(id);
            UUID oldProposed = c.getProposedContributorStateId();
            UUID oldSelected = c.getSelectedContributorStateId();
            UUID oldAncestor = c.getCommonAncestorStateId();
            UUID oldMerge = c.getMergeStateId();
            boolean oldIncidental = c.isIncidental();

            // Each state id is compared null-aware: a change from a value to null, or to a
            // different value, counts, while null to null does not. This pattern repeats for the
            // proposed, ancestor and merge ids.
            if ((newSelected == null && oldSelected != null)
                    || (newSelected != null && !newSelected.equals(oldSelected))) {
                c.setSelectedContributorStateId(newSelected);
                toCallback.put(id, c);
                changed = true;
            }
            if ((newProposed == null && oldProposed != null)
                    || (newProposed != null && !newProposed.equals(oldProposed))) {
                c.setProposedContributorStateId(newProposed);
                toCallback.put(id, c);
                changed = true;
            }
            if ((newAncestor == null && oldAncestor != null)
                    || (newAncestor != null && !newAncestor.equals(oldAncestor))) {
                c.setCommonAncestorStateId(newAncestor);
                toCallback.put(id, c);
                changed = true;
            }
            // A merge-state difference updates the conflict and queues it for detail
            // recomputation. Unlike the other checks in this loop, it leaves changed as it is.
            if ((newMerge == null && oldMerge != null) || (newMerge != null && !newMerge.equals(oldMerge))) {
                toCallback.put(id, c);
                c.setMergeStateId(newMerge);
            }
            if (oldIncidental != newIncidental) {
                c.setIncidental(newIncidental);
                toCallback.put(id, c);
                changed = true;
            }
        }

        // The list is only rewritten when something changed, and it is refilled from the map. Its
        // new order follows HashMap iteration, not the original list order.
        if (changed) {
            conflictList.clear();
            conflictList.addAll(conflicts.values());
            for (Conflict c : toCallback.values()) {
                // For a newly created conflict there is no original, so orig is null and the
                // participants receive a null old report.
                Conflict orig = originalConflicts.get(c.getVersionable().getItemId());
                updateItemSpecificFlag(workspaceHandle, component, orig, c);
            }
        }
    }

    private static Conflict createConflict(IWorkspaceHandle workspaceHandle, UUID itemId,
            ItemReportStore itemReportPieces, ScmTransactionContext rtc) throws TeamRepositoryException {
        // Claim: All candidate conflicts are tied to issues with the selected
        // contributor - the one that has in the workspace.
        // Therefore, we can newly construct the conflict from the reports and
        // our knowledge of the world

        IComponentHandle component = itemReportPieces.getComponent(itemId);
        // The conflict's component comes from the report, so the entry may be in a different
        // component than the caller's; an item whose component is not in the workspace goes to the
        // not-in-workspace exception.
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
        if (entry == null) {
            ComponentUtils.throwNotInWorkspaceException(component, rtc);
        }

        Map<UUID, Conflict> originalConflicts = createConflictMap(entry.getConflicts());
        Conflict orig = originalConflicts.get(itemId);
        // Every state id, the item, the merge state and the incidental flag are copied straight
        // from the report for this item id.
        Conflict newConflict = ScmFactory.eINSTANCE.createConflict();
        newConflict.setCommonAncestorStateId(itemReportPieces.getCommonAncestor(itemId));
        newConflict.setOldCurrent(itemReportPieces.getOldCurrent(itemId));
        newConflict.setSelectedContributorStateId(itemReportPieces.getSelectedCurrent(itemId));
        newConflict.setOriginalSelectedContributorStateId(itemReportPieces.getOriginalSelected(itemId));
        newConflict.setProposedContributorStateId(itemReportPieces.getProposedCurrent(itemId));
        newConflict.setVersionable(itemReportPieces.getItem(itemId));
        newConflict.setMergeStateId(itemReportPieces.getMergeState(itemId));
        newConflict.setIncidental(itemReportPieces.isIncidentalConflicted(itemId));

        updateItemSpecificFlag(workspaceHandle, component, orig, newConflict);
        return newConflict;
    }

    /**
     * Rebuilds newConflict's item-specific merge details from every registered validator. Each
     * participant receives old and new conflict reports and returns detail strings, which are
     * concatenated in participant order.
     */
    private static void updateItemSpecificFlag(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            Conflict originalConflict, Conflict newConflict) {
        Collection<IVersionablePropertyParticipant> participants = PropertyParticipantRegistry.getInstance()
                .getValidators();
        // With no participants, the conflict's existing merge details are left untouched rather
        // than cleared.
        if (participants.isEmpty()) {
            // new conflict will have not details - let's stop right here
            return;
        }

        
        ArrayList<MergeDetail> newDetailsList = new ArrayList<MergeDetail>();
        for (IVersionablePropertyParticipant participant : participants) {
            // Both reports are rebuilt for each participant, so one participant's changes to a
            // report are not seen by the next. A null originalConflict yields a null oldReport.
            IItemConflictReport newReport = createItemConflictReport(newConflict, component);
            IItemConflictReport oldReport = createItemConflictReport(originalConflict, component);
            Collection<String> newDetails = participant.produceNewMergeDetails(workspaceHandle, oldReport, newReport);
            
            for (String newDetail : newDetails) {
                MergeDetail detail = ScmFactory.eINSTANCE.createMergeDetail();
                detail.setDetail(newDetail);
                newDetailsList.add(detail);
            }
        }
        // The details are replaced wholesale, so any detail that no participant reproduces is
        // dropped.
        newConflict.getItemSpecificMergeDetails().clear();
        newConflict.getItemSpecificMergeDetails().addAll(newDetailsList);
    }

    /**
     * Builds a report for a conflict, or returns null for a null conflict. The report carries the
     * conflict's old current state as its previous state, a fresh versionable handle built from
     * the conflict's item, and the detail strings of its merge details.
     */
    public static ItemConflictReport createItemConflictReport(Conflict conflict, IComponentHandle componentHandle) {
        if (conflict == null) {
            return null;
        }
        ItemConflictReport itemReport = ScmDtoFactory.eINSTANCE.createItemConflictReport();
        itemReport.setComponent(componentHandle);
        itemReport.setPreviousStateId(conflict.getOldCurrent());
        itemReport.setCommonAncestorStateId(conflict.getCommonAncestorStateId());
        itemReport.setSelectedContributorStateId(conflict.getSelectedContributorStateId());
        itemReport.setOriginalSelectedContributorStateId(conflict.getOriginalSelectedContributorStateId());
        itemReport.setItem(SCMItemUtil.newVersionableHandle((VersionableHandle) conflict.getVersionable(), false));
        itemReport.setProposedContributorStateId(conflict.getProposedContributorStateId());
        List details = itemReport.getMergeDetails();
        for (MergeDetail detail : conflict.getItemSpecificMergeDetails()) {
            details.add(detail.getDetail());
        }
        return itemReport;
    }

    /**
     * groupConflictedItemIds belongs to the caller and is extended here with every end-state item
     * the report considers newly conflicted. The caller's set therefore grows as a side effect.
     */
    protected static List<IVersionableHandle> determineIncidentalConflictResolutions(Set<UUID> groupConflictedItemIds,
            EndStateMapping endStates, IVersionablePropertyCache stateProperties,
            SelectionTable currentStateSelections, Map<UUID, Conflict> conflictMap, IComponent component,
            ItemReportStore itemReportPieces, ScmTransactionContext rtc) {
        Set<UUID> ambiguousItemIds = new HashSet<UUID>();
        for (Map.Entry<UUID, Set<UUID>> entry : endStates.entrySet()) {
            UUID itemId = entry.getKey();
            if (itemReportPieces.isConsideredNewlyConflicted(itemId)) {
                // automatically mark any new items as potential incidental
                // candidates.
                // If we previously determined no merge and the same selected
                // tip, then we can
                // resolve as incidental directly.
                ambiguousItemIds.add(itemId);
            }
        }
        groupConflictedItemIds.addAll(ambiguousItemIds);

        // calculate all unconflicted items
        Set<UUID> groupUnconflictedItemIds = new HashSet<UUID>(
                (int) (((double) conflictMap.size() + (double) itemReportPieces.size()) / 0.75));
        for (Conflict c : conflictMap.values()) {
            if (c.isIncidental()) {
                groupUnconflictedItemIds.add(c.getVersionable().getItemId());
            }
        }
        // Candidates for resolution are the existing incidental conflicts plus every reported
        // item, minus anything known to be conflicted in the group.
        groupUnconflictedItemIds.addAll(itemReportPieces.keySet());
        groupUnconflictedItemIds.removeAll(groupConflictedItemIds);
        // The analysis sees the selections as they would be after applying the report, not the
        // table as it is in the transaction.
        SelectionTable updatedSelections = updateSelectionsWithReport(currentStateSelections, itemReportPieces,
                stateProperties);
        ConflictGroupAnalysisOperation groupOp = new ConflictGroupAnalysisOperation(groupUnconflictedItemIds,
                groupConflictedItemIds, stateProperties, endStates, updatedSelections, component, rtc.getLog());
        // The result is read from groupUnconflictedItemIds after the run, and only ids that
        // already have a conflict in conflictMap are turned into handles; report-only ids are
        // dropped.
        groupOp.run(null);
        // map ids back to handles.
        List<IVersionableHandle> result = new ArrayList<IVersionableHandle>(groupUnconflictedItemIds.size());
        for (UUID itemId : groupUnconflictedItemIds) {
            if (conflictMap.containsKey(itemId)) {
                result.add(conflictMap.get(itemId).getVersionable());
            }
        }
        return result;

    }

    /**
     * Returns a copy of the table with each reported item's selection replaced by its new selected
     * state. Items in the table but not in the report, and items whose selected state is
     * unchanged, keep their entries as they were.
     */
    public static SelectionTable updateSelectionsWithReport(SelectionTable currentStateSelections,
            ItemReportStore report, IVersionablePropertyCache stateProperties) {
        SelectionTable updatedSelections = new SelectionTable(currentStateSelections);
        for (UUID id : currentStateSelections.getItemIds()) {
            if (report.containsKey(id)) {
                UUID selected = report.getSelectedCurrent(id);
                StateSelection previous = currentStateSelections.get(id);
                if (previous != null) {
                    UUID previousId = previous.getState();
                    // The identity test covers the case where both ids are null; equals covers
                    // distinct instances of the same id.
                    if (selected == previousId || (selected != null && selected.equals((Object) previousId))) {
                        continue;
                    }
                }
                IVersionableHandle item = report.getItem(id);

                StateSelection sel = ScmFactory.eINSTANCE.createStateSelection();
                sel.setItem(item);

                sel.setState(selected);
                // A null selected state leaves the selection with no name and no parent, which
                // sends it down the parentless branch below.
                if (selected == null) {
                    sel.setName(null);
                    sel.setParent(null);
                } else {
                    sel.setName(stateProperties.getName(selected));
                    sel.setParent(stateProperties.getParent(selected));
                }
                // selection code bits, derived from the parent's code and the item's previous code
                int flags = 2;
                // Worked values: with no parent the code is 2|0x24 = 0x26, or 0x27 when a state is
                // set. With a parent whose code has bit 2 set it is 2|8 = 0xA, plus 0x20 if the
                // parent also has 0x20.
                if (sel.getParent() == null) {
                    flags = flags | 0x24;
                    if (sel.getState() != null) {
                        flags = flags | 1;
                    }
                } else {
                    // The parent's code is read from updatedSelections, so a parent already
                    // rewritten earlier in this loop contributes its new code.
                    int oldCode = updatedSelections.getCode(sel.getParent());
                    if ((oldCode & 2) != 0) {
                        flags = flags | 8;
                        if ((oldCode & 0x20) != 0) {
                            flags = flags | 0x20;
                        }
                    }
                }
                int oldCode = updatedSelections.getCode(id);
                // Only bits 0x4 and 0x10 of the item's previous code are carried over. For
                // example, an old code of 0x3F with no parent and a state gives 0x27|0x14 = 0x37.
                flags = flags | (oldCode & 0x14);
                updatedSelections.putAll(Collections.singletonMap(id, sel), Collections.singleton(id), flags);
            }
        }
        return updatedSelections;
    }

    /**
     * Gathers data needed for incidental analysis - primarily configuration
     * data for remotely proposed tips.
     * 
     * @param rtc
     * @param configHandle
     * @param existingConflicts
     * @param stateProperties
     * @param currentStateSelections
     * @return Map of proposed state handles by state id for the incidental
     *         conflicts
     * @throws InternalRepositoryException
     * @throws TeamRepositoryException
     */
    protected static Map<UUID, IVersionableHandle> prepareForIncidentalAnalysis(ScmTransactionContext rtc,
            ConfigurationHandle configHandle, Map<UUID, Conflict> existingConflicts,
            IVersionablePropertyCache stateProperties, SelectionTable currentStateSelections)
            throws InternalRepositoryException, TeamRepositoryException {
        // Only incidental conflicts take part. Their current selections are loaded into the
        // caller's currentStateSelections, which later analysis reads.
        Map<UUID, IVersionableHandle> inPlayItems = getIncidentalConflictedItems(existingConflicts);

        rtc.retrieveStateSelections(configHandle, inPlayItems.values(), currentStateSelections, 14);
        // query proposed stats of conflicted items - to match states back to
        // their item ids.
        Map<UUID, IVersionableHandle> conflictedProposedStateHandles = getIncidentalConflictedProposedStateHandles(existingConflicts);

        if (!conflictedProposedStateHandles.isEmpty()) {
            // Name and parent properties of the proposed states are loaded into stateProperties.
            // The parent ids found there are then needed for the parents' own selections.
            StateUtils.fetchVersionableProperties(conflictedProposedStateHandles.values(), rtc, stateProperties);

            Map<UUID, IVersionableHandle> parentsToFetch = new HashMap<UUID, IVersionableHandle>(
                    conflictedProposedStateHandles.size());
            for (UUID stateId : conflictedProposedStateHandles.keySet()) {
                UUID parentId = stateProperties.getParent(stateId);
                if (parentId != null) {
                    // The parent is requested as a folder handle with no state id; several
                    // proposed states sharing a parent collapse to one request because the map is
                    // keyed by parent id.
                    parentsToFetch.put(parentId,
                            (IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(parentId, null));
                }
            }
            if (!parentsToFetch.isEmpty()) {
                rtc.retrieveStateSelections(configHandle, parentsToFetch.values(), currentStateSelections, 6);
            }
            // Both branches return the same map, which may be empty. It is keyed by proposed state
            // id and consumed by processIncidentalResolutions.
            return conflictedProposedStateHandles;
        } else {
            return conflictedProposedStateHandles;
        }
    }

    /**
     * Determines which incidental conflicts can be resolved.
     * 
     * @param rtc
     * @param configHandle
     * @param existingConflicts
     * @param endStateMapping
     * @param stateProperties
     * @param currentStateSelections
     * @param groupConflictedItemIds
     * @param fullComponent
     * @param modifiedStateSelections
     * @param itemReportPieces
     * @return
     * @throws InternalRepositoryException
     * @throws TeamRepositoryException
     */
    public static List<IVersionableHandle> analyzeIncidentalConflictsForResolution(ScmTransactionContext rtc,
            ConfigurationHandle configHandle, Map<UUID, Conflict> existingConflicts, EndStateMapping endStateMapping,
            IVersionablePropertyCache stateProperties, SelectionTable currentStateSelections,
            Set<UUID> groupConflictedItemIds, Component fullComponent,
            Map<UUID, ModifiedStateSelection> modifiedStateSelections, ItemReportStore itemReportPieces)
            throws InternalRepositoryException, TeamRepositoryException {
        // The report's keys are copied before processIncidentalResolutions adds entries to it.
        // This lets the step below tell apart the items that were added during this call.
        Set<UUID> originalAffectedItemIds = new HashSet<UUID>(itemReportPieces.keySet());

        // prep
        Map<UUID, IVersionableHandle> conflictedProposedStateHandles = prepareForIncidentalAnalysis(rtc, configHandle,
                existingConflicts, stateProperties, currentStateSelections);

        // run basic algorithm

        List<IVersionableHandle> resolutions = determineIncidentalConflictResolutions(groupConflictedItemIds,
                endStateMapping, stateProperties, currentStateSelections, existingConflicts, fullComponent,
                itemReportPieces, rtc);

        resolutions = processIncidentalResolutions(itemReportPieces, stateProperties, endStateMapping,
                currentStateSelections, fullComponent, modifiedStateSelections, conflictedProposedStateHandles,
                resolutions);

        // Only resolutions that were not originally in the report are marked as incidental
        // resolutions; items that the report already covered keep their existing entries.
        Set<UUID> resolutionItemIds = ConfigUtil.getItemIds(resolutions);
        resolutionItemIds.removeAll(originalAffectedItemIds);
        itemReportPieces.markAsIncidentalResolution(resolutionItemIds);
        return resolutions;
    }

    /**
     * Process all resolutions - items missing from the report get an update
     * report for their proposed state, and resolutions whose selected state no
     * longer matches the proposed state are dropped unless they are real merges.
     * @param itemReportPieces
     * @param stateProperties
     * @param endStates
     * @param currentStateSelections
     * @param component
     * @param modifiedStateSelections
     * @param conflictedProposedStateHandles
     * @param resolutions
     * @return the remaining resolutions
     */
    protected static List<IVersionableHandle> processIncidentalResolutions(ItemReportStore itemReportPieces,
            IVersionablePropertyCache stateProperties, EndStateMapping endStates,
            SelectionTable currentStateSelections, ComponentHandle component,
            Map<UUID, ModifiedStateSelection> modifiedStateSelections,
            Map<UUID, IVersionableHandle> conflictedProposedStateHandles, List<IVersionableHandle> resolutions) {
        // ensure all resolutions are also in the report pieces for update 
        Map<UUID,UUID> proposedMap = new HashMap<UUID,UUID>();
        // Inverts the state-keyed map into item id to proposed state id, so each resolution's
        // proposed handle can be found from its item id.
        for (Map.Entry<UUID,IVersionableHandle> e : conflictedProposedStateHandles.entrySet()) {
        	UUID stateId = e.getKey();
        	proposedMap.put(e.getValue().getItemId(), stateId);
        }
        List<IVersionableHandle> removed = new ArrayList<IVersionableHandle>();
        // Removals are collected first and applied after the loop, because removing from
        // resolutions while iterating it would fail with a ConcurrentModificationException.
        for (IVersionableHandle item : resolutions) {
            UUID itemId = item.getItemId();
            UUID stateId = proposedMap.get(itemId);
            IVersionableHandle proposed = conflictedProposedStateHandles.get(stateId);
            // For an item absent from the report, a report entry is built that moves it from its
            // current state to its proposed state. The old state becomes the common ancestor, and
            // new, proposed and merge all equal the proposed state.
            if (!itemReportPieces.containsKey(itemId)) {
                // need to create an update report for this item
            	// it is a new item that has a proposed solution and no candidate
                itemReportPieces.addNewItem((VersionableHandle) item, component);
                // The current selection for this item is expected to have been loaded by
                // prepareForIncidentalAnalysis.
                StateSelection ss = currentStateSelections.get(itemId);
                UUID oldState = ss.getState();
                UUID newParent = null;
                // Without a proposed handle the item is recorded with a null state, a null parent
                // and an empty name, and the configuration is updated with those values.
                String newName = "";
                UUID newState = null;
                if (proposed != null) {
                	newState = proposed.getStateId();
                	newParent = stateProperties.getParent(newState);
                	newName = stateProperties.getName(newState);
                }
                itemReportPieces.setOldCurrent(itemId, oldState);
                itemReportPieces.setNewCurrent(itemId, newState);
                itemReportPieces.setProposedCurrent(itemId, newState);
                itemReportPieces.setMergeState(itemId, newState);
                itemReportPieces.setCommonAncestor(itemId, oldState);
                ScmServiceInternal.updateConfiguration(modifiedStateSelections, (VersionableHandle) item, newState,
                        newParent, newName, currentStateSelections);
            } else {
                // determine if the resolution contents for this item are
                // already as desired
                UUID newSelected = itemReportPieces.getSelectedCurrent(itemId);
                // Compares the report's selected state with the proposed state, null-aware. For
                // example, selected S1 against proposed S2 on an item whose end state is not a
                // merge removes the resolution; a real merge keeps it even when they differ.
                boolean equals = newSelected == null && stateId == null;
                equals |= newSelected != null && newSelected.equals(stateId);
                boolean realMerge = endStates.isMerge(itemId);
                if (!realMerge && !equals) {
                    removed.add(item);
                }
            }
        }
        resolutions.removeAll(removed);
        return resolutions;
    }

    /**
     * Chooses the state an incidental conflict should move to. With no selected state it takes
     * merge if set, else proposed. If selected equals merge it takes proposed; otherwise it takes
     * merge.
     */
    public static UUID getProposedStateForIncidental(Conflict c) {
        if (!c.isIncidental()) {
            throw new IllegalArgumentException("This method only works for incidental conflicts");
        }
        UUID result = null;
        // Example: selected null, merge null, proposed P gives P; selected null with merge M gives
        // M; if all three are null the conflict cannot be incidental and an exception is thrown.
        if (c.getSelectedContributorStateId() == null) {
            if (c.getMergeStateId() == null) {
                if (c.getProposedContributorStateId() != null) {
                    result = c.getProposedContributorStateId();
                } else {
                    throw new IllegalStateException("Cannot have incidental conflict with all states the same");
                }
            } else {
                result = c.getMergeStateId();
            }
        } else {
            // Example: selected S, merge S, proposed P gives P; selected S, merge M gives M.
            // Selected, merge and proposed all equal to S is rejected.
            if (c.getSelectedContributorStateId().equals(c.getMergeStateId())) {
                if (c.getSelectedContributorStateId().equals(c.getProposedContributorStateId())) {
                    throw new IllegalStateException("Cannot have incidental conflict with all states the same");
                } else {
                    result = c.getProposedContributorStateId();
                }
            } else {
                result = c.getMergeStateId();
            }
        }
        return result;
    }

    /**
     * First rejects an incidental conflict whose selected, proposed and merge ids are all equal,
     * with nulls counted as equal. An active conflict returns the proposed state and an inactive
     * one returns the merge state.
     */
    public static UUID getProposedState(Conflict c, boolean isActive) {
        if (c.isIncidental()) {
            if (c.getSelectedContributorStateId() == null) {
                if (c.getProposedContributorStateId() == null && c.getMergeStateId() == null) {
                    throw new IllegalStateException("Cannot have incidental conflict with all states the same");
                }
            } else {
                if (c.getSelectedContributorStateId().equals(c.getProposedContributorStateId())
                        && c.getSelectedContributorStateId().equals(c.getMergeStateId())) {
                    throw new IllegalStateException("Cannot have incidental conflict with all states the same");
                }
            }
        }

        // An active conflict must have merge equal to selected and proposed different from
        // selected. For example, selected S, merge S, proposed P returns P, while selected S with
        // merge M throws.
        if (isActive) {
            // sanity check
            if (c.getSelectedContributorStateId() == null && c.getMergeStateId() != null) {
                throw new IllegalStateException("Merge must equal selected in the presence of active conflicts");
            }
            if (c.getSelectedContributorStateId() != null
                    && !c.getSelectedContributorStateId().equals(c.getMergeStateId())) {
                throw new IllegalStateException("Merge must equal selected in the presence of active conflicts");
            }
            if (c.getSelectedContributorStateId() == null && c.getProposedContributorStateId() == null
                    || c.getSelectedContributorStateId() != null
                    && c.getSelectedContributorStateId().equals(c.getProposedContributorStateId())) {
                throw new IllegalStateException("Proposed cannot equal selected in the presence of active conflicts");

            }
            return c.getProposedContributorStateId();
        } else {
            // An inactive incidental conflict must have merge different from selected, since merge
            // is what gets returned.
            if (c.isIncidental()) {
                if (c.getMergeStateId() == null && c.getSelectedContributorStateId() == null || c.getMergeStateId() != null
                        && c.getMergeStateId().equals(c.getSelectedContributorStateId())) {
                    throw new IllegalStateException("Selected cannot equal merge for non active incidental conflicts");
                }
            }
            return c.getMergeStateId();
        }
    }

    /**
     * Same choice as the boolean overload, but activity is given by the item's active change, and
     * its after state is checked against the conflict. Every rejected case is logged to
     * systemErrorLog before the exception is thrown.
     */
    public static UUID getProposedState(Conflict c, Change activeChange, Log systemErrorLog) {
        if (activeChange != null) {
            if (!c.getVersionable().sameItemId(activeChange.getItem())) {
                // sanity check
                throw new IllegalArgumentException("Change and conflict must be for the same item");
            }
        }
        if (c.isIncidental()) {
            if (c.getSelectedContributorStateId() == null) {
                if (c.getProposedContributorStateId() == null && c.getMergeStateId() == null) {
                    IllegalStateException ise = new IllegalStateException(
                            "Cannot have incidental conflict with all states the same");
                    systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
            } else {
                if (c.getSelectedContributorStateId().equals(c.getProposedContributorStateId())
                        && c.getSelectedContributorStateId().equals(c.getMergeStateId())) {
                    IllegalStateException ise = new IllegalStateException(
                            "Cannot have incidental conflict with all states the same");
                    systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
            }
        }
        // No active change: the merge state is returned and must differ from selected. For
        // example, selected S with merge M returns M, while selected S with merge S throws.
        if (activeChange == null) {
            // not active, select merge
            if (c.getSelectedContributorStateId() == null) {
                if (c.getMergeStateId() == null) {
                    IllegalStateException ise = new IllegalStateException((c.isIncidental() ? "Incidental" : "Real")
                            + " conflict cannot exist with no active change and selected == merge");
                    systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
            } else {
                if (c.getSelectedContributorStateId().equals(c.getMergeStateId())) {
                    IllegalStateException ise = new IllegalStateException((c.isIncidental() ? "Incidental" : "Real")
                            + " conflict cannot exist with no active change and selected == merge");
                    systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                    throw ise;
                }
            }
            return c.getMergeStateId();
        } else {
            // An active deletion with a selected state requires merge to equal selected and
            // proposed to be null, and returns null. A real conflict with no selected state skips
            // these checks and returns its merge state.
            if (activeChange.getAfter() == null) {
                // remove
                if (c.getSelectedContributorStateId() == null) {
                    if (c.isIncidental()) {
                        IllegalStateException ise = new IllegalStateException(
                                "Incidental conflict cannot exist with selected == after state");
                        systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                        throw ise;
                    }
                } else {
                    // sanity check
                    if (!c.getSelectedContributorStateId().equals(c.getMergeStateId())) {
                        IllegalStateException ise = new IllegalStateException(
                                "Merge must equal selected in the presence of active conflicts");
                        systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                        throw ise;
                    }
                    if (c.getProposedContributorStateId() != null) {
                        IllegalStateException ise = new IllegalStateException(
                                "Proposed must be equal to active after state in case of active conflicts");
                        systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                        throw ise;
                    }
                    return null;
                }
            } else {
                // The change's after state equal to selected is allowed only for real conflicts,
                // which fall through to return the merge state. Otherwise merge must equal
                // selected and proposed must equal the after state, and the after state is
                // returned.
                if (activeChange.getAfter().equals(c.getSelectedContributorStateId())) {
                    if (c.isIncidental()) {
                        IllegalStateException ise = new IllegalStateException(
                                "Incidental conflict cannot exist with selected == after state");
                        systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                        throw ise;
                    }
                } else {
                    // sanity check
                    if (c.getSelectedContributorStateId() != null) {
                        if (!c.getSelectedContributorStateId().equals(c.getMergeStateId())) {
                            IllegalStateException ise = new IllegalStateException(
                                    "Merge must equal selected in the presence of active conflicts");
                            systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                            throw ise;
                        }
                    } else if (c.getMergeStateId() != null) {
                        IllegalStateException ise = new IllegalStateException(
                                "Merge must equal selected in the presence of active conflicts");
                        systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                        throw ise;
                    }
                    if (!activeChange.getAfter().equals(c.getProposedContributorStateId())) {

                        IllegalStateException ise = new IllegalStateException(
                                "Proposed must be equal to active after state in case of active conflicts");
                        systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
                        throw ise;
                    }

                    return activeChange.getAfter();
                }
            }
            return c.getMergeStateId();
        }
    }
    /**
     * Builds one report per conflict, all against the same component, in list order.
     */
    public static Collection<IItemConflictReport> createItemConflictReports(List<Conflict> conflicts, IComponentHandle component) {
        List<IItemConflictReport> result = new ArrayList<IItemConflictReport>(conflicts.size());
        for(Conflict c : conflicts) {
            result.add(createItemConflictReport(c, component));
        }
        return result;
    }
}
