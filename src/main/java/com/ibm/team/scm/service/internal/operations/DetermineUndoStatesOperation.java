/*
 * Works out, for each item touched by the change sets being undone, the one state it would end in
 * once those change sets are gone, or throws when that state cannot be settled. run() first has
 * initialize() check the input and collect each item's involved states. It then walks the
 * component's history backwards to build item history suffixes, strips the undone changes out of
 * them, and keeps walking until each item has an end state. processHistories() turns each history
 * into a state handle or an exception. Undone items flagged active in the conflict activity map
 * are also reported as potential conflict resolutions.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VItemHistory;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ConflictUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.ItemHistoryMap;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class calculates the states which will be the end states after an undo operation of the specified change sets.
 */
public class DetermineUndoStatesOperation {
  /**
   * Result of run(): one handle per undone item, in the order of the undone handle list, plus a
   * conflict report store and the ids of items whose conflicts may be resolved by the undo.
   */
  public static class Result {
    private final List<VersionableHandle> handles;
    private final ItemReportStore conflicts;
    private final Set<UUID> removed;

    public Result(List<VersionableHandle> handles, ItemReportStore conflicts, Set<UUID> forksRemoved) {
      this.handles = handles;
      this.conflicts = conflicts;
      removed = forksRemoved;
    }

    /**
     * Filled by checkForResolution: undone items flagged true in the activity map whose history
     * ended in a single state.
     */
    public Set<UUID> getPotentialConflictResolutions() {
      return removed;
    }

    public ItemReportStore getConflicts() {
      return conflicts;
    }

    public List<VersionableHandle> getHandles() {
      return handles;
    }
  }

  private final ScmTransactionContext rtc;

  private final ChangeSet[] changeSets;
  private final Set<UUID> undoneItemIds;
  /**
   * Keyed by item id; each conflicted item's versionable joins the history walk, and its common
   * ancestor state joins the item's involved states.
   */
  private final Map<UUID, Conflict> existingConflicts;

  /**
   * Item id to handle: undone items come from their changes and conflicted items are added in
   * run(); createHandle also reads the item type from here.
   */
  private Map<UUID, IVersionableHandle> itemHandleTable;

  private List<IVersionableHandle> undoneItemHandles;
  private ItemHistoryMap itemHistoryTable; // map id -> VItemHistory

  private List<VersionableHandle> stateHandles;
  private ItemReportStore conflicts;
  private Set<UUID> forksRemoved;
  private final ComponentEntry componentEntry;
  /**
   * Per-item flag from ConflictUtils.calculateConflictsForActivity; a missing entry counts as not
   * active.
   */
  private Map<UUID, Boolean> activeMap;
  /**
   * Item id to the states (before, merge and common ancestor) that must each show up as a change's
   * after state before the first history walk may stop; an entry is dropped once its set empties.
   */
  private Map<UUID, Set<UUID>> involvedStatesMap;

  /**
   * Create a new undo states operation, for the given change sets, undone items and existing conflicts, in a transaction
   */
  public DetermineUndoStatesOperation(ComponentEntry componentEntry, ChangeSet[] changeSets, List<IVersionableHandle> undoneItemHandles, Map<UUID, Conflict> existingConflicts,
      ScmTransactionContext rtc) {
    // An empty undone list is rejected, so initialize always puts at least one entry into
    // itemHandleTable.
    if (componentEntry == null || rtc == null || changeSets == null || undoneItemHandles == null || undoneItemHandles.size() == 0 || existingConflicts == null) {
      throw new IllegalArgumentException();
    }
    this.componentEntry = componentEntry;
    this.rtc = rtc;
    this.changeSets = changeSets;
    this.undoneItemHandles = undoneItemHandles;
    this.undoneItemIds = ConfigUtil.getItemIds(undoneItemHandles);
    this.existingConflicts = existingConflicts;
    forksRemoved = new HashSet<UUID>(existingConflicts.size());
  }

  public Result run() throws TeamRepositoryException {

    initialize();

    // Conflicted items not being undone get their conflict versionable so their histories are
    // computed too; an entry already made from an undone change is kept.
    for (Iterator<UUID> iterator = existingConflicts.keySet().iterator(); iterator.hasNext();) {
      UUID conflictedItemId = iterator.next();
      if (!itemHandleTable.containsKey(conflictedItemId)) {
        itemHandleTable.put(conflictedItemId, (VersionableHandle) existingConflicts.get(conflictedItemId).getVersionable());
      }
    }
    // Unless LCA feature disabled, fetch item histories
    boolean useLca = rtc.service(IInternalScmService.class).isLcaEnabled();
    // Needs initialize() to have run, since the walk reads itemHandleTable and involvedStatesMap.
    computeItemHistorySuffixesForUndo(useLca);

    processHistories();
    return new Result(stateHandles, conflicts, forksRemoved);
  }

  /**
   * Only undone items are turned into results; histories of items that are merely conflicted are
   * built but not read here.
   */
  protected void processHistories() throws TeamRepositoryException {
    stateHandles = new ArrayList<VersionableHandle>(undoneItemHandles.size());
    conflicts = new ItemReportStore(componentEntry.getComponent(), new HashMap<>());
    for (int i = 0; i < undoneItemHandles.size(); i++) {
      UUID itemId = undoneItemHandles.get(i).getItemId();
      VItemHistory item = itemHistoryTable.get(itemId);
      IVersionableHandle initialState = itemHandleTable.get(itemId);
      String pathOrNull = null;
      // Zero end states means no state was found, two or more mean the history forks; either way
      // the undo is refused with an exception naming the item's path when one is known.
      switch (item.endStates().size()) {
      case 0:
        // conflict no state in SCM
        pathOrNull = ConfigurationUtils.getPathOrNull(rtc.getConfigForComponentEntry(componentEntry), initialState, rtc);
        if (null != pathOrNull)
          throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("DetermineUndoStatesOperation.0"), pathOrNull), initialState); //$NON-NLS-1$
        else
          throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(Messages.getString("DetermineUndoStatesOperation.2"), initialState); //$NON-NLS-1$
      case 1:
        // no conflict here
        stateHandles.add(createHandle(itemId, item.endState().getStateUUID()));
        checkForResolution(itemId);
        break;
      default:

        // fork
        pathOrNull = ConfigurationUtils.getPathOrNull(rtc.getConfigForComponentEntry(componentEntry), initialState, rtc);

        // conflict here throw new conflict
        IItemInfoData info = IItemInfoData.FACTORY.create(componentEntry.getWorkspace(), componentEntry.getComponent(), initialState, pathOrNull);
        if (null != pathOrNull)
          throw HistoryGraphUtil.getNWayForkFactory().createException(NLS.bind(Messages.getString("DetermineUndoStatesOperation.1"), pathOrNull), info); //$NON-NLS-1$
        else
          throw HistoryGraphUtil.getNWayForkFactory().createException(Messages.getString("DetermineUndoStatesOperation.3"), info); //$NON-NLS-1$

      }
    }
  }

  private void checkForResolution(UUID itemId) throws TeamRepositoryException {
    Boolean isActive = activeMap.get(itemId);
    // The size check always passes when called from the single end state case, but keeps an item
    // with a forked history out of the set.
    if ((isActive != null) && isActive && itemHistoryTable.get(itemId).endStates().size() < 2) {
      forksRemoved.add(itemId);
    }
  }

  private VersionableHandle createHandle(UUID itemId, UUID stateUUID) {
    if (stateUUID == null)
      return null;
    // The handle is built from the item's own type, so the result keeps the undone item's kind
    // while pointing at the computed state.
    return (VersionableHandle) itemHandleTable.get(itemId).getItemType().createItemHandle(itemId, stateUUID);
  }

  private void initialize() throws TeamRepositoryException {
    itemHandleTable = new HashMap<UUID, IVersionableHandle>();
    Map<UUID, IChange> changeMap = new HashMap<UUID, IChange>();
    Set<UUID> csIds = new HashSet<UUID>(changeSets.length);
    for (int i = 0; i < changeSets.length; i++) {
      // When two change sets touch the same item, the later one's change replaces the earlier in
      // this map.
      changeMap.putAll(ConfigUtil.changeSetToMap(changeSets[i]));
      csIds.add(changeSets[i].getItemId());
    }
    // Every change set to undo must be active in the component's current history node.
    if (!ConfigUtil.getItemIds(HistoryGraphUtil.activeChangeSetHandles(rtc, componentEntry.getHistoryGraphNode())).containsAll(csIds)) {
      throw new IllegalArgumentException();
    }

    // Each undone item must have a change in one of the change sets, so changeMap.get below never
    // returns null.
    if (!changeMap.keySet().containsAll(undoneItemIds)) {
      throw new IllegalArgumentException();
    }

    involvedStatesMap = new HashMap<UUID, Set<UUID>>();
    for (Iterator<UUID> iterator = undoneItemIds.iterator(); iterator.hasNext();) {
      UUID id = iterator.next();
      IChange change = changeMap.get(id);
      itemHandleTable.put(id, (VersionableHandle) change.item());

      Set<UUID> states = involvedStatesMap.get(id);
      if (states == null) {
        states = new HashSet<UUID>();
        involvedStatesMap.put(id, states);
      }
      // A change with no before state adds nothing here; an item whose set stays empty still keeps
      // its entry until a matching change is seen.
      if (change.beforeState() != null) {
        states.add(change.beforeState().getStateId());
      }
      // Only merge states that are versionable handles contribute state ids.
      for (Iterator iter = change.mergeStates().iterator(); iter.hasNext();) {
        Object o = iter.next();
        if (o instanceof IVersionableHandle) {
          IVersionableHandle vh = (IVersionableHandle) o;
          states.add(vh.getStateId());
        }
      }
      Conflict conflict = existingConflicts.get(id);
      if (conflict != null && conflict.getCommonAncestorStateId() != null) {
        states.add(conflict.getCommonAncestorStateId());
      }
    }

    activeMap = ConflictUtils.calculateConflictsForActivity(componentEntry, rtc);

  }

  /**
   * Computes the history (VItemHistory) for each item identified in an undo operation. Earlier history is fetched until an end state is found for
   * each item, or the item is resolved to the null state when no earlier history remains.
   * 
   * @param useLca
   * @throws TeamRepositoryException
   */
  private void computeItemHistorySuffixesForUndo(boolean useLca) throws TeamRepositoryException {

    // Leaves itemHistoryTable unset, which processHistories would then fail to read.
    if (itemHandleTable.isEmpty()) {
      return;
    }

    itemHistoryTable = ItemHistoryMap.createItemHistoryMap(itemHandleTable, useLca);
    // Copy of the handle table; items are removed from it as their history gets an end state.
    Map<UUID, IVersionableHandle> unresolvedItems = new HashMap<UUID, IVersionableHandle>(itemHandleTable);
    String startingHash = componentEntry.getHistoryGraphNode();
    Merger.ScmIterator<Map.Entry<HistoryGraphNode, ChangeSet>> iterator = rtc.getChangeSetsAffectingVersionableItemsIterator(startingHash,
        unresolvedItems.values().toArray(new IVersionableHandle[unresolvedItems.values().size()]), false, true);

    try {
      // First walk: prepend each affecting change set, newest first, until every involved state
      // has been met. For example, undoing a change with before state S1 and merge state S2 needs
      // changes producing S1 and S2 to be in the history before stopping.
      while (iterator.hasNext(2048)) {
        Map.Entry<HistoryGraphNode, ChangeSet> recentChangeSetsAffecting = iterator.next(2048);
        List<Change> changes = itemHistoryTable.prependChangesForAffectedItems(recentChangeSetsAffecting.getValue(), unresolvedItems, rtc);

        for (Iterator<Change> iter = changes.iterator(); iter.hasNext();) {
          Change change = iter.next();
          // Only the after state counts, since the involved states are the states the undone
          // change started from.
          Set<UUID> states = involvedStatesMap.get(change.item().getItemId());
          if (states != null) {
            if (change.afterState() != null) {
              states.remove(change.afterState().getStateId());
            }
            if (states.isEmpty()) {
              involvedStatesMap.remove(change.item().getItemId());
            }
          }
        }

        if (involvedStatesMap.isEmpty()) {
          break;
        }
      }
      // Done after the first walk so that the undone changes cannot end up supplying an item's end
      // state.
      removeUndoChangesFromItemHistories();

      // Second walk: keeps going back until each unresolved item has an end state, reaches a
      // stored configuration, or runs out of history.
      while (true) {
        Map.Entry<HistoryGraphNode, ChangeSet> next;
        if (iterator.hasNext(2048))
          next = iterator.next(2048);
        else
          next = null;
        boolean hasPrevious = next != null;
        boolean madeChanges = false;
        // check if an item has an endState
        for (Iterator<UUID> iterator2 = unresolvedItems.keySet().iterator(); iterator2.hasNext();) {
          UUID id = iterator2.next();
          VItemHistory history = itemHistoryTable.get(id);
          if (!history.endStates().isEmpty()) {
            iterator2.remove();
            madeChanges = true;
          } else if (!hasPrevious) {
            history.setPointState(UUState.NULL_STATE);
            iterator2.remove();
            madeChanges = true;
          }
        }

        if (unresolvedItems.isEmpty()) {
          break;
        }
        // next is non-null here: when it is null every remaining item was removed above and the
        // loop has already exited.
        Map.Entry<HistoryGraphNode, ChangeSet> recentChangeSetsAffecting = next;
        // A configuration stored for the node just reached holds each item's state before the
        // changes already taken in, the undone ones among them, and so ends their histories.
        ConfigurationHandle config = rtc.getConfigForHistoryGraphNode(recentChangeSetsAffecting.getKey().getHashIdentifier());
        if (config != null) {
          // A missing selection leaves that item's history as it is; a selection with a null state
          // gives the null state.
          Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(config, unresolvedItems.values(), null, 2);
          for (Iterator<Map.Entry<UUID, StateSelection>> iter = selections.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<UUID, StateSelection> e = iter.next();
            UUID id = e.getKey();
            VItemHistory hist = itemHistoryTable.get(id);
            UUID stateId = e.getValue().getState();
            if (stateId == null) {
              hist.setPointState(UUState.NULL_STATE);
            } else {
              hist.setPointState(new UUState(stateId));
            }
          }

          break;
        }
        // The change set fetched this round is taken in before the walk may restart past it.
        itemHistoryTable.prependChangesForAffectedItems(recentChangeSetsAffecting.getValue(), unresolvedItems, rtc);

        // Once any item is resolved, the query is reopened from the ancestor of the node just
        // taken in, asking only about items still unresolved.
        if (madeChanges) {
          // restart iterator!
          iterator.close();
          iterator = rtc.getChangeSetsAffectingVersionableItemsIterator(recentChangeSetsAffecting.getKey().getAncestorHash(),
              unresolvedItems.values().toArray(new IVersionableHandle[unresolvedItems.values().size()]), false, true);
          continue;
        }
      }
    } finally {
      // Closes whichever iterator is current, including one reopened inside the loop.
      iterator.close();
    }
  }

  /**
   * Removes, for undone items only, each change made by the change sets being undone; histories of
   * conflicted items keep their changes.
   */
  private void removeUndoChangesFromItemHistories() {
    for (int i = 0; i < changeSets.length; i++) {
      Iterator<Change> iterator = changeSets[i].changes().iterator();
      while (iterator.hasNext()) {
        Change change = iterator.next();
        UUID itemID = change.getItem().getItemId();
        if (undoneItemIds.contains(itemID)) {
          VItemHistory itemHistory = itemHistoryTable.get(itemID);
          if (itemHistory != null) {
            itemHistory.removeChange(ScmServiceInternal.convertChange(changeSets[i], change));
          }
        }
      }

    }
  }
}
