/*
 * Moves the changes for chosen items out of source change sets and into target change sets, within
 * a single component of a workspace. The constructor takes three parallel arrays: position i pairs
 * an item with its source and target change set, and run reads the sources and targets at every
 * index of the items. run maps each item to its change sets and fetches the latest change sets. It
 * checks that they share one component, that the component is in the workspace and is active
 * there, and that each source holds a change for each of its items. Only then does it move changes
 * into working copies and advance the component entry's change history state. run calls
 * operationStart, so an instance can run once.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class RelocateChangesOperation extends ScmServiceOperation {
  final private List<IChangeSetHandle> sources;
  final private List<IChangeSetHandle> targets;
  final private List<IVersionableHandle> items;
  final private IWorkspaceHandle workspace;
  /**
   * Item ids already seen in run, used to reject an item that is listed twice; it starts empty
   * because the operation can run only once.
   */
  private final Set<UUID> relocatedItemIds = new HashSet<UUID>();

  public RelocateChangesOperation(IWorkspaceHandle workspaceHandle,
      IChangeSetHandle[] targetChangeSets, IVersionableHandle[] itemsToMove, IChangeSetHandle[] sourceChangeSets,
      ScmTransactionContext rtc) {
    super(rtc);
    this.workspace = workspaceHandle;
    this.targets = Arrays.asList(targetChangeSets);
    this.sources = Arrays.asList(sourceChangeSets);
    this.items = Arrays.asList(itemsToMove);
  }

  public java.util.List<IChangeSet> run(IRepositoryProgressMonitorHandle repositoryProgressMonitorHandle)
      throws TeamRepositoryException {
    // Throws UnsupportedOperationException on a second call, so the maps below and
    // relocatedItemIds are never reused.
    operationStart();
    Map<UUID, UUID> itemToSource = new HashMap<UUID, UUID>();
    Map<UUID, UUID> itemToTarget = new HashMap<UUID, UUID>();
    Map<UUID, Set<UUID>> sourceChangeSetIdToItemsToMove = new HashMap<UUID, Set<UUID>>();
    Map<UUID, Set<UUID>> targetChangeSetIdToItemsToMove = new HashMap<UUID, Set<UUID>>();
    // Pairs items with change sets by position, so sources and targets must be at least as long as
    // items or get(i) throws.
    for (int i = 0; i < items.size(); i++) {
      IVersionableHandle item = items.get(i);
      UUID itemId = item.getItemId();
      // An item listed twice is rejected, because itemToSource and itemToTarget hold one entry per
      // item. For example, items [A, B, A] fail on the third pass, when add returns false.
      if (!relocatedItemIds.add(itemId)){
        throw new TeamRepositoryException(new IllegalArgumentException("Duplicate detected"));
      }
      IChangeSetHandle source = sources.get(i);
      IChangeSetHandle target = targets.get(i);
      itemToSource.put(itemId, source.getItemId());
      Set<UUID> sourceItems = sourceChangeSetIdToItemsToMove.get(source.getItemId());
      if (sourceItems == null) {
        sourceItems = new HashSet<UUID>();
        sourceChangeSetIdToItemsToMove.put(source.getItemId(), sourceItems);
      }
      sourceItems.add(itemId);
      itemToTarget.put(itemId, target.getItemId());
      Set<UUID> targetItems = targetChangeSetIdToItemsToMove.get(target.getItemId());
      if (targetItems == null) {
        targetItems = new HashSet<UUID>();
        targetChangeSetIdToItemsToMove.put(target.getItemId(), targetItems);
      }
      targetItems.add(itemId);
    }
    Map<UUID, IChangeSet> changeSetMap = new HashMap<UUID, IChangeSet>();
    // A change set can be the source for one item and the target for another; keeping only the
    // first fetched copy gives each id one object, which the move loop later replaces with its
    // working copy.
    for (IChangeSet cs : rtc.<ChangeSet>fetchLatest(sources)) {
      if (!changeSetMap.containsKey(cs.getItemId())) {
        changeSetMap.put(cs.getItemId(), cs);
      }
    }
    for (IChangeSet cs : rtc.<ChangeSet>fetchLatest(targets)) {
      if (!changeSetMap.containsKey(cs.getItemId())) {
        changeSetMap.put(cs.getItemId(), cs);
      }
    }
    // The first change set seen fixes the component, and every other change set must have the same
    // component id.
    IComponentHandle component = null;
    for (IChangeSet cs : changeSetMap.values()) {
      if (component == null) {
        component = cs.getComponent();
      } else {
        if (!cs.getComponent().sameItemId(component)) {
          throw new TeamRepositoryException(new IllegalArgumentException(
              "Relocate changes only works upon single component"));
        }
      }
    }

    // A null entry means the component is not in the workspace; the exception is attached to an
    // arbitrary change set from the map.
    ComponentEntry wce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
    if (wce == null){
      throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("RelocateChangesOperation.0"),  //$NON-NLS-1$
          changeSetMap.values().iterator().next()); //could be any, just find one
    }
    // Every involved change set, source or target, must be active in the component's history
    // graph; otherwise it is reported as completed.
    Set<UUID> activeChangeSetIds = ConfigUtil.getItemIds(HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode()));
    if (!activeChangeSetIds.containsAll(changeSetMap.keySet())){
      throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(
          Messages.getString("RelocateChangesOperation.1"),  //$NON-NLS-1$
          changeSetMap.values().iterator().next()); //could be any, just find one
    }
    ConfigurationHandle config = rtc.getConfigForComponentEntry(wce);
    for (Map.Entry<UUID, Set<UUID>> e : sourceChangeSetIdToItemsToMove.entrySet()) {
      UUID sourceChangeSetId = e.getKey();
      Set<UUID> itemIdsToMove = e.getValue();
      // Indexes the source's changes by item id, so each item assigned to this source must appear
      // as a key.
      Map<UUID, IChange> changeMap = ConfigUtil.changeSetToMap((ChangeSet) changeSetMap.get(sourceChangeSetId));
      if (!changeMap.keySet().containsAll(itemIdsToMove)) {
        // there are items either out of scope or non-existent
        itemIdsToMove.removeAll(changeMap.keySet());
        // figure out why
        VersionableHandle versionable = ScmFactory.eINSTANCE.createVersionableHandle();
        // After removeAll the set holds only the item ids that have no change in this source; one
        // of them is picked to look up its path.
        versionable.setItemId(itemIdsToMove.iterator().next()); // find an example
        String pathOrNull = ConfigurationUtils.getPathOrNull(config, versionable, rtc);
        // A path means the item exists in the configuration but has no change in this source, so
        // the message names that path; no path means the item is unknown, and the exception is
        // logged with the unknown path before it is thrown.
        if (pathOrNull != null) {          
          // item exists in the configuration; report the specific item with the problem
          throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("RelocateChangesOperation.2"), pathOrNull), changeSetMap.values().iterator().next()); //$NON-NLS-1$
        } else {
          TeamRepositoryException tre = IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(Messages.getString("RelocateChangesOperation.3"), changeSetMap.values().iterator().next()); //$NON-NLS-1$
          ConfigurationUtils.logUnknownPath(tre, config, versionable, rtc);
          throw tre;
        }
      }
    }
    boolean changed = false;
    // Items are moved in input order, and every item was validated above, so each source is known
    // to hold its change.
    for (IVersionableHandle	item : items) {
      UUID itemId = item.getItemId();
      UUID sourceCSId = itemToSource.get(itemId);
      UUID targetCSId = itemToTarget.get(itemId);
      IChangeSet source = changeSetMap.get(sourceCSId);
      IChangeSet target = changeSetMap.get(targetCSId);
      // Source and target are the same change set, so nothing moves.
      if (source.sameItemId(target)) {
        continue;
      }
      // Each change set becomes a working copy at most once: storing it back into changeSetMap
      // lets later items that share the change set reuse the same copy. That copy is stamped with
      // the logged-in contributor as owner and with the transaction time.
      if (!source.isWorkingCopy()) {
        source = (IChangeSet) rtc.getWorkingCopy((Item) source);
        ((ChangeSet) source).setOwner(rtc.getLoggedInContributor());
        ((ChangeSet) source).setLastUpdatedDate(rtc.getTransactionTime());
        changeSetMap.put(sourceCSId, source);
      }
      if (!target.isWorkingCopy()) {
        target = (IChangeSet) rtc.getWorkingCopy((Item) target);
        ((ChangeSet) target).setOwner(rtc.getLoggedInContributor());
        ((ChangeSet) target).setLastUpdatedDate(rtc.getTransactionTime());
        changeSetMap.put(targetCSId, target);
      }
      // The first change for the item is copied into the target, without its internal id, and
      // removed from the source; break stops after that single match.
      ListIterator li = source.changes().listIterator();
      while (li.hasNext()) {
        Change c = (Change) li.next();
        if (c.getItem().getItemId().equals(itemId)) {
          target.changes().add((Change) ItemEmfUtils.copyPersistentExceptInternalId(c));
          li.remove();
          changed = true;
          break;
        }
      }
    }

    // The component entry's change history state is advanced only when at least one change
    // actually moved, using a working copy tagged as a relocate.
    if (changed) {
      wce = rtc.getWorkingCopy(wce, HistoricEntry.OperationKind.RELOCATE_CHANGES);
      wce.setChangeHistoryState(ScmTransactionContext.getNextTime(wce.getChangeHistoryState()));
    }
    // Returns every fetched change set, whether modified or not; modified ones are the working
    // copies.
    return new ArrayList<IChangeSet>(changeSetMap.values());
  }
}
