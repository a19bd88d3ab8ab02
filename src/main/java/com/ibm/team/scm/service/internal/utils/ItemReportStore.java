/*
 * Records, for each affected versionable item of one component, a fixed-size Object array of state
 * ids and handles keyed by item id, and then turns those records into entries of an UpdateReport.
 * The constructor and addNewItem create the arrays, the setters fill their slots, and the markAs
 * methods record item ids in sets. addToUpdateReport reads both: it emits conflict reports, and it
 * replaces, merges into or appends to the report's update or incidental list using index maps it
 * builds for that call. Every getter and setter except the previous-component pair indexes the
 * array returned by map.get, so the id must have been seeded first; otherwise it throws
 * NullPointerException.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemNWayConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.ItemNWayConflictReport;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ItemReportStore {
  /*
   * Indexes for item report pieces
   */
  private static final int ITEM = 0;
  private static final int OLD_CURRENT = 1;
  private static final int NEW_CURRENT = 2;
  private static final int COMMON_ANCESTOR  = 3;
  private static final int PROPOSED_CURRENT = 4;
  private static final int COMPONENT = 5;
  private static final int ORIGINAL_SELECTED = 6;
  private static final int PREVIOUS_COMPONENT = 7;
  private static final int MERGE_STATE = 8;
  /**
   * Array length for each item record, one more than the highest index in use, MERGE_STATE at 8;
   * adding a slot means raising it.
   */
  private static final int NUMBER_FEATURES = 9;
  
  /**
   * Only ITEM and COMPONENT are filled when an entry is created; every other slot stays null until
   * its setter is called.
   */
  private final Map<UUID,Object[]> itemUpdateReportPieces;
  
  /**
   * A copy of the caller's map, so the later puts in addNewItem do not change the map that was
   * passed in.
   */
  private final Map affectedItemHandles;
  
  /**
   * Ids that get a conflict report in addToUpdateReport; newlyConflictedItemIds hands out this
   * live set.
   */
  private Set<UUID> conflictedItemIds = new HashSet<UUID>();
  /**
   * Ids whose update report goes to the incidental list instead of the main update list.
   */
  private Set<UUID> incidentalResolutionIds = new HashSet<UUID>();
  private Set<UUID> activeConflicts = new HashSet<UUID>();
  /**
   * Read only by isIncidentalConflicted.
   */
  private Set<UUID> incidentalConflicts = new HashSet<UUID>();
  /**
   * Ids for which addToNWayConflicts builds a report.
   */
  private Set<UUID> nWayConflicts = new HashSet<UUID>();
   
  /**
   * Keys must be UUIDs and values VersionableHandles, or the casts throw ClassCastException. Every
   * entry gets its own array, holding a newly built handle and the shared component.
   */
  public ItemReportStore(IComponentHandle component, Map affectedItemHandles) {
    if (component == null || affectedItemHandles == null)
      throw new IllegalArgumentException();
    this.affectedItemHandles = new HashMap(affectedItemHandles);
    this.itemUpdateReportPieces = new HashMap<UUID,Object[]>(affectedItemHandles.size());
    Iterator it = affectedItemHandles.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry)it.next();
      UUID itemId = (UUID)e.getKey();
      itemUpdateReportPieces.put(itemId, initializeItemReport((VersionableHandle)e.getValue(), component));
    }
  }
    
  /**
   * Sets only grow: addAll ignores duplicates, and this class never removes ids from them.
   */
  public void markAsConflicted(Set<UUID> ids) {
    if (ids == null)
      throw new IllegalArgumentException();
    conflictedItemIds.addAll(ids);
  }
  
  public void markAsIncidentalResolution(Set<UUID> ids) {
    if (ids == null)
      throw new IllegalArgumentException();
    incidentalResolutionIds.addAll(ids);
  }
  
  public void markAsActiveConflicted(Set<UUID> ids) {
    if (ids == null)
      throw new IllegalArgumentException();
    activeConflicts.addAll(ids);
  }
  
  public void markAsIncidentalConflicted(Set<UUID> ids) {
    if (ids == null)
      throw new IllegalArgumentException();
    incidentalConflicts.addAll(ids);
  }
  
  public void setOldCurrent(UUID itemId, UUID value) {
    if (itemId == null)
      throw new IllegalArgumentException();
    // An unseeded itemId makes get return null, so this throws NullPointerException; a null value
    // simply clears the slot.
    itemUpdateReportPieces.get(itemId)[OLD_CURRENT] = value;
  }
  
  public void setNewCurrent(UUID itemId, UUID value) {
    if (itemId == null)
      throw new IllegalArgumentException();
    itemUpdateReportPieces.get(itemId)[NEW_CURRENT] = value;
  }
  
  public void setCommonAncestor(UUID itemId, UUID value) {
    if (itemId == null)
      throw new IllegalArgumentException();
    itemUpdateReportPieces.get(itemId)[COMMON_ANCESTOR] = value;
  }
  
  public void setMergeState(UUID itemId, UUID value) {
    if (itemId == null)
      throw new IllegalArgumentException();
    itemUpdateReportPieces.get(itemId)[MERGE_STATE] = value;
  }
  
  public void setProposedCurrent(UUID itemId, UUID value) {
    if (itemId == null)
      throw new IllegalArgumentException();
    itemUpdateReportPieces.get(itemId)[PROPOSED_CURRENT] = value;
  }
  
  public void setOriginalSelected(UUID itemId, UUID value) {
    if (itemId == null)
      throw new IllegalArgumentException();
    itemUpdateReportPieces.get(itemId)[ORIGINAL_SELECTED] = value;
  }
  
  /**
   * Stores the handle that SCMItemUtil builds from the argument, not the argument itself, so later
   * changes to the caller's handle do not reach the record.
   */
  private Object[] initializeItemReport(VersionableHandle versionableHandle, IComponentHandle component) {
    VersionableHandle item = SCMItemUtil.newVersionableHandle(versionableHandle, false);
    Object[] pieces = new Object[NUMBER_FEATURES];
    pieces[ITEM] = item;
    pieces[COMPONENT] = component;
    return pieces;
  }
  
  /**
   * This either replaces an existing item report in urList, or
   * appends an item report to the urList.
   */
  public void addToUpdateReport(UpdateReport ur) {
    if (ur == null)
      throw new IllegalArgumentException();
    // The index maps are built once from the lists as they stand; replaceOrAdd keeps them current
    // as it replaces or appends entries during the loop.
    Map<UUID ,Map<UUID,Integer>> updateMap = getUpdateMap(ur.getUpdates());
    Map<UUID,List<Integer>> updatesByItemId = getItemMapping(ur.getUpdates());
    // The incidental list has its own lookups, indexing ur.getIncidentalUpdates() by position.
    Map<UUID ,Map<UUID,Integer>> incidentalUpdateMap = getUpdateMap(ur.getIncidentalUpdates());
    Map<UUID,List<Integer>> incidentalUpdatesByItemId = getItemMapping(ur.getIncidentalUpdates());
    // HashMap iteration order is unspecified, so the order in which new reports are appended to
    // the lists is not fixed.
    Iterator i = itemUpdateReportPieces.values().iterator();
    while (i.hasNext()) {
      Object[] pieces = (Object[])i.next();
      UUID itemId = ((VersionableHandle)pieces[ITEM]).getItemId();
      UUID currentState = (UUID)pieces[NEW_CURRENT];
      UUID previousState = (UUID)pieces[OLD_CURRENT];
      // The conflict report's selected contributor is NEW_CURRENT, while PROPOSED_CURRENT goes
      // into its own field.
      if (conflictedItemIds.contains(itemId)) {
        ItemConflictReport conflictItemReport = ScmDtoFactory.eINSTANCE.createItemConflictReport();
        conflictItemReport.setComponent((IComponentHandle)pieces[COMPONENT]);
        conflictItemReport.setCommonAncestorStateId((UUID)pieces[COMMON_ANCESTOR]);
        conflictItemReport.setSelectedContributorStateId(currentState);
        conflictItemReport.setPreviousStateId(previousState);
        conflictItemReport.setItem((IVersionableHandle)pieces[ITEM]);
        conflictItemReport.setProposedContributorStateId((UUID)pieces[PROPOSED_CURRENT]);
        conflictItemReport.setOriginalSelectedContributorStateId((UUID)pieces[ORIGINAL_SELECTED]);
        ur.getConflicts().add(conflictItemReport);
      }
      // A conflicted item whose state changed gets both a conflict report and an update report; an
      // unconflicted item with equal states still reaches the redundancy check below.
      if (equal(currentState, previousState) && conflictedItemIds.contains(itemId)) {
        // It doesn't produce an update report
        continue;
      }
      ItemUpdateReport r = ScmDtoFactory.eINSTANCE.createItemUpdateReport();
      r.setComponent((IComponentHandle)pieces[COMPONENT]);
      r.setNewCurrentStateId(currentState);
      r.setPreviousStateId(previousState);
      r.setItem((IVersionableHandle)pieces[ITEM]);
      r.setPreviousComponent((IComponentHandle)pieces[PREVIOUS_COMPONENT]);
      if (UpdateReportUtil.itemUpdateReportRedundant(r))
        // OK, this update report is redundant. It doesn't represent a change.
        continue;
      // Items marked as incidental resolutions go into the incidental list instead of the main
      // update list, using the index maps of that list.
      if (incidentalResolutionIds.contains(itemId)) {
        replaceOrAdd(ur.getIncidentalUpdates(), incidentalUpdateMap, incidentalUpdatesByItemId, r);
      } else {
        replaceOrAdd(ur.getUpdates(), updateMap, updatesByItemId, r);
      }
    }
  }
  
  /**
   * Null-safe comparison: two nulls, or the same reference, give true, a null first argument with
   * a non-null second gives false, and any other pair is decided by UUID.equals.
   */
  boolean equal(UUID s1, UUID s2) {
    if (s1 == s2)
      return true;
    if (s1 == null)
      return false;
    return s1.equals(s2);
  }
  
  /**
   * Maps each item id to every position it occupies in the given list; one item can appear once
   * per component.
   */
  private Map<UUID,List<Integer>> getItemMapping(List<? extends IItemUpdateReport> urList) {
    // Example: a list [A in c1, B, A in c2] gives A -> [0, 2] and B -> [1].
    Map<UUID,List<Integer>> updatesByItemId = new HashMap<UUID,List<Integer>>();
    int idx=0;
    for (IItemUpdateReport iur : urList) {
      UUID itemId = iur.item().getItemId();
      List<Integer> l = updatesByItemId.get(itemId);
      if (l == null) {
        l = new ArrayList<Integer>();
        updatesByItemId.put(itemId, l);
      }
      l.add(idx);
      ++idx;
    }
    return updatesByItemId;
  }

  /**
   * Builds component id -> (item id -> list index). A report with a previous component is indexed
   * under both components. For example, item A at index 0 moved from c1 to c2 gives c2:{A:0} and
   * c1:{A:0}. If an item appears twice under one component, the later index wins.
   */
  private Map<UUID,Map<UUID,Integer>> getUpdateMap(List<ItemUpdateReport> urList) {
    // Sized as size/.75 so that one component per report fits without a rehash; 3 reports give a
    // capacity of 4.
    Map<UUID,Map<UUID,Integer>> updateMap = new HashMap<UUID,Map<UUID,Integer>>((int)(urList.size() /.75));
    int idx = 0;
    for (ItemUpdateReport r : urList) {
      Map<UUID,Integer> perComponentReport = updateMap.get(r.getComponent().getItemId());
      if (perComponentReport == null) {
        perComponentReport = new HashMap<UUID,Integer>();
        updateMap.put(r.getComponent().getItemId(), perComponentReport);
      }
      perComponentReport.put(r.getItem().getItemId(), idx);
      if (r.getPreviousComponent() != null) {
        perComponentReport = updateMap.get(r.getPreviousComponent().getItemId());
        if (perComponentReport == null) {
          perComponentReport = new HashMap<UUID,Integer>();
          updateMap.put(r.getPreviousComponent().getItemId(), perComponentReport);
        }
        perComponentReport.put(r.getItem().getItemId(), idx);
      }
      ++idx;
    }
    return updateMap;
  }

  /**
   * Looks up an existing index for r's item under the id of r.getPriorComponent(). If one is
   * found, r takes that list position; if not, the method looks for an add/delete pair to merge,
   * and only when there is none does it append r and index it.
   */
  private void replaceOrAdd(List<ItemUpdateReport> urList, Map<UUID,Map<UUID,Integer>> updateMap, Map<UUID,List<Integer>> updatesByItemId, ItemUpdateReport r) {
    IComponentHandle cmp = r.getPriorComponent();
    Map<UUID,Integer> cmpUpdateMap = updateMap.get(cmp.getItemId());
    Integer idx = cmpUpdateMap == null ? null : cmpUpdateMap.get(r.getItem().getItemId());
    if (idx != null) {
      int i = idx.intValue();
      ItemUpdateReport oldR = urList.get(i);
      if (r.getPreviousComponent() != null) {
        // This update is a rename/move for an item already described in the update report. 
        // The component in oldR must match the source of this rename, but not be the same as
        // the result of the rename (new component).  This merge will result in an update record
        // in which both previousComponent and component are not null, with previousComponent equal
        // to the starting component in oldR, and component equal to the component in r.
        // The previous state id is taken from oldR, and the current state id is taken from r.
        if (oldR.getPreviousComponent() != null) {
          // The merged record keeps oldR's starting component, and the item's index entry moves
          // from oldR's component to r's component at the same position; an inner map left empty
          // is dropped.
          r.setPreviousComponent(oldR.getPreviousComponent());
          // remove r.getItem() from component map of the old report
          cmpUpdateMap = updateMap.get(oldR.getComponent().getItemId());
          cmpUpdateMap.remove(r.getItem().getItemId());
          if (cmpUpdateMap.isEmpty())
            updateMap.remove(oldR.getComponent().getItemId());
          // add the new component to the component->itemmap
          cmpUpdateMap = updateMap.get(r.getComponent().getItemId());
          if (cmpUpdateMap == null) {
            cmpUpdateMap = new HashMap<UUID,Integer>();
            updateMap.put(r.getComponent().getItemId(), cmpUpdateMap);
          }
          cmpUpdateMap.put(r.getItem().getItemId(), idx);
        }
      } else if (!oldR.getComponent().sameItemId(r.getComponent())) {
        // renamed or moved from a different component.
        if (checkForMergeOpportunity(r, oldR))
          return;
      }
      // Chained updates collapse into one record: if oldR was s1->s2 and r is s2->s3, the stored
      // report becomes s1->s3.
      r.setPreviousStateId(oldR.getPreviousStateId());
      // The position does not change, so the index maps stay valid; only the inner maps changed
      // above differ.
      urList.set(idx, r);
    } else {
      // No entry under the prior component, so the method scans every position of the same item.
      // Entries in r's own component are skipped, and the first add/delete pair in another
      // component absorbs r instead of appending it.
      List<Integer> indices = updatesByItemId.get(r.getItem().getItemId());
      if (indices != null) {
        for (Integer i : indices) {
          ItemUpdateReport oldR = urList.get(i);
          if (oldR.getComponent().sameItemId(r.getComponent()))
            continue;
          // r is a move or rename of an item already in the update report.
          if (checkForMergeOpportunity(r, oldR))
            return;
        }
      }
      // The new entry sits at the last index and is indexed under its component and, for a move,
      // under its previous component too, so later calls in the same loop can find it.
      urList.add(r);
      cmpUpdateMap = updateMap.get(r.getComponent().getItemId());
      if (cmpUpdateMap == null) {
        cmpUpdateMap = new HashMap<UUID,Integer>();
        updateMap.put(r.getComponent().getItemId(), cmpUpdateMap);
      }
      cmpUpdateMap.put(r.getItem().getItemId(), urList.size()-1);
      if (r.getPreviousComponent() != null) {
        cmpUpdateMap = updateMap.get(r.getPreviousComponent().getItemId());
        if (cmpUpdateMap == null) {
          cmpUpdateMap = new HashMap<UUID,Integer>();
          updateMap.put(r.getPreviousComponent().getItemId(), cmpUpdateMap);
        }
        cmpUpdateMap.put(r.getItem().getItemId(), urList.size()-1);
      }
    }
  }

  /**
   * Returns true when oldR absorbed r, in which case the caller drops r. If oldR has no previous
   * state and r has no new state, mergeDeleteIntoAdd runs; if r has no previous state and oldR has
   * no new state, mergeAddIntoDelete runs; any other case returns false.
   */
  private boolean checkForMergeOpportunity(ItemUpdateReport r, ItemUpdateReport oldR) {
    if (oldR.getPreviousStateId() == null && r.getNewCurrentStateId() == null) {
      mergeDeleteIntoAdd(r, oldR);
    } else if (r.getPreviousStateId() == null && oldR.getNewCurrentStateId() == null) {
      mergeAddIntoDelete(r, oldR);
    } else {
      return false;
    }
    return true;
  }

  /**
   * Example: oldR c1 s1->null with r c2 null->s2 becomes oldR c2 s1->s2 with previousComponent c1.
   */
  private void mergeAddIntoDelete(ItemUpdateReport r, ItemUpdateReport oldR) {
    oldR.setNewCurrentStateId(r.getNewCurrentStateId());
    // Even though the move/rename and delete will not be displayed,
    // we still keep track of the appropriate components.
    oldR.setPreviousComponent(oldR.getComponent());
    oldR.setComponent(r.getComponent());
  }

  /**
   * Example: oldR c1 null->s2 with r c2 s1->null becomes oldR c1 s1->s2 with previousComponent c2;
   * oldR's component itself is left unchanged.
   */
  private void mergeDeleteIntoAdd(ItemUpdateReport r, ItemUpdateReport oldR) {
    oldR.setPreviousStateId(r.getPreviousStateId());
    // Even though the add/rename or move won't show, we still track
    // since we need to track the previous component (necessary when
    // the delete is out of this component to a different component).
    oldR.setPreviousComponent(r.getComponent());
  }

  public boolean containsKey(UUID itemId) {
    return itemUpdateReportPieces.containsKey(itemId);
  }
  
  /**
   * Replaces any existing record for the same item id, which discards the states set on it
   * earlier.
   */
  public void addNewItem(VersionableHandle handle, IComponentHandle component) {
    if (component == null)
      throw new IllegalArgumentException();
    if (handle == null)
      throw new IllegalArgumentException();
    affectedItemHandles.put(handle.getItemId(), handle);
    itemUpdateReportPieces.put(handle.getItemId(), initializeItemReport(handle, component));
  }

  /**
   * Returns the map's live key view, so removing a key here also removes that item's record.
   */
  public Set<UUID> keySet() {
    return itemUpdateReportPieces.keySet();
  }
  
  public UUID getProposedCurrent(UUID id) {
    if (id == null)
      throw new IllegalArgumentException();
    return (UUID)itemUpdateReportPieces.get(id)[PROPOSED_CURRENT];
  }
  
  public UUID getSelectedCurrent(UUID id) {
    if (id == null)
      throw new IllegalArgumentException();
    // Note, we return the NEW_CURRENT, not the PROPOSED_CURRENT.
    // The PROPOSED_CURRENT is simply used to fill in the conflict report
    return (UUID)itemUpdateReportPieces.get(id)[NEW_CURRENT];
  }
  
  public UUID getCommonAncestor(UUID itemId) {
    if (itemId == null)
      throw new IllegalArgumentException();
    return (UUID)itemUpdateReportPieces.get(itemId)[COMMON_ANCESTOR];
  }
  
  public UUID getMergeState(UUID itemId) {
    if (itemId == null)
      throw new IllegalArgumentException();
    return (UUID)itemUpdateReportPieces.get(itemId)[MERGE_STATE];
  }
  
  public UUID getOldCurrent(UUID itemId) {
    if (itemId == null)
      throw new IllegalArgumentException();
    return (UUID)itemUpdateReportPieces.get(itemId)[OLD_CURRENT];
  }
  
  public UUID getOriginalSelected(UUID itemId) {
    if (itemId == null)
      throw new IllegalArgumentException();
    return (UUID)itemUpdateReportPieces.get(itemId)[ORIGINAL_SELECTED];
  }
  
  public IVersionableHandle getItem(UUID itemId) {
    if (itemId == null)
      throw new IllegalArgumentException();
    return (IVersionableHandle)itemUpdateReportPieces.get(itemId)[ITEM];
  }
  
  public IComponentHandle getComponent(UUID itemId) {
    if (itemId == null)
      throw new IllegalArgumentException();
    return (IComponentHandle)itemUpdateReportPieces.get(itemId)[COMPONENT];
  }

  public int size() {
    return itemUpdateReportPieces.size();
  }
  
  public boolean isEmpty() {
    return itemUpdateReportPieces.isEmpty();
  }

  /**
   * Returns the live set rather than a copy; a caller that changes it also changes which items
   * addToUpdateReport treats as conflicted.
   */
  public Set<UUID> newlyConflictedItemIds() {
    return conflictedItemIds;
  }
  
  public boolean isConsideredNewlyConflicted(UUID itemId) {
    return conflictedItemIds.contains(itemId);
  }
  
  public boolean isIncidentalConflicted(UUID itemId) {
    return incidentalConflicts.contains(itemId);
  }

  /**
   * No null check on the record here either; the value set becomes the update report's previous
   * component, which is what drives the rename and move handling in replaceOrAdd.
   */
  public void setPreviousComponent(UUID itemId, IComponentHandle value) {
    if (itemId == null)
      throw new IllegalArgumentException();
    itemUpdateReportPieces.get(itemId)[PREVIOUS_COMPONENT] = value;
  }
  
  public IComponentHandle getPreviousComponent(UUID itemId) {
    if (itemId == null)
      throw new IllegalArgumentException();
    return (IComponentHandle)itemUpdateReportPieces.get(itemId)[PREVIOUS_COMPONENT];
  }

  /**
   * Accepts any id without checks, but addToNWayConflicts later calls getItem on it, so the id
   * must have a record by then.
   */
  public void addNWayConflict(UUID itemId) {
    nWayConflicts.add(itemId);
  }
  
  /**
   * Builds one report for each recorded id, in unspecified HashSet order. It uses the given
   * component rather than the one stored for the item, and OLD_CURRENT as the previous state.
   */
  public void addToNWayConflicts(IComponentHandle component, List<IItemNWayConflictReport> result) {
    for (UUID uuid : nWayConflicts) {
      ItemNWayConflictReport report = ScmDtoFactory.eINSTANCE.createItemNWayConflictReport();
      report.setComponent(component);
      report.setItem(getItem(uuid));
      report.setPreviousStateId(getOldCurrent(uuid));
      result.add(report);
    }
  }
}
