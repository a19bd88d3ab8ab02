/*
 * Accepts change sets, and optionally baselines or another component entry's history, into the
 * component entries of a workspace on the server. acceptCombined groups the requested change sets
 * by component, then for each component either runs a plain accept through acceptIntoComponentSilo
 * and acceptIntoChangeHistory, or replaces the configuration with a basis built from a seed graph
 * node and replays the outgoing and requested change sets on top of it. Both paths build per-item
 * history suffixes in an ItemHistoryMap and anchor them to known states by walking back through
 * history with detectGaps. They then compute new state selections item by item and finalize them.
 * Outside preflight they then extend the history graph, update the conflict table and apply the
 * configuration changes; preflight returns the reports without those writes. For a stream outside
 * preflight, the whole combined accept runs inside a process-advised deliver operation.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.ChangeSetAlreadyInHistoryException;
import com.ibm.team.scm.common.ConflictsProhibitOperationException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.DeltaHelper;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmAtomicityException;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.IVItem;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUItem;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VChange;
import com.ibm.team.scm.service.internal.history.VItemHistory;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.operations.FinalizeStateSelectionsOperation;
import com.ibm.team.scm.service.internal.operations.commit.ChangeKindCalculator;
import com.ibm.team.scm.service.internal.patch.AcceptChangeSetsWithGapsOperation;
import com.ibm.team.scm.service.internal.process.LegacyDeliverOperationData;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.ServerProcessProxy;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Holds only static methods, nested value classes and two static exception factories; all
 * repository reads and writes go through the ScmTransactionContext that each caller passes in, so
 * the transaction's state travels through every step as that argument.
 */
public class AcceptImpl {
   /**
    * Builds ChangeSetAlreadyInHistoryException; checkForDuplicatesInHistory uses it with the
    * handle of the closed incoming change set it found already in the history graph.
    */
   private static final IExceptionFactory DUPLICATE_CHANGE_SET = new IExceptionFactory.AbstractExceptionFactory() {
      public TeamRepositoryException createException(String message)
      {
         return new ChangeSetAlreadyInHistoryException(message);
      }
   };

   /**
    * Builds ActiveChangeSetsOverlapException, thrown when an incoming change set that stays active
    * touches an item that another incoming active change set, or an existing active change set,
    * also touches.
    */
   private static final IExceptionFactory ACTIVE_OVERLAP = new IExceptionFactory.AbstractExceptionFactory() {
      public TeamRepositoryException createException(String message) {
         return new ActiveChangeSetsOverlapException(message);
      }
   };

   /**
    * Accepts into a silo.
    * @param optionalSourceWorkspace may be remote workspace
    * @param incomingAllowedActiveChangeSets incoming active change sets that we allow
    */
   public static ItemReportStore acceptIntoComponentSilo(ComponentEntry componentEntry, List<IChangeSetHandle> incomingEntries,
      SourceWorkspace optionalSourceWorkspace, List<ChangeSet> incomingAllowedActiveChangeSets, boolean preflight, GapUtil.GapInfoCollector collector, ScmTransactionContext rtc,
      WorkspaceOperationDescriptor operation) throws TeamRepositoryException
   {
      // Delegates with validateComponent set to true, so even a preflight call checks that every
      // incoming change set belongs to this component.
      return acceptIntoComponentSilo(componentEntry, incomingEntries, optionalSourceWorkspace, incomingAllowedActiveChangeSets,
         preflight, true, collector, rtc, operation);
   }
   /**
    * Accepts into one component entry in this order: filter the source workspace's close list to
    * this component, reject active incoming change sets that are not allowed, take a working copy
    * unless preflight, apply through acceptIntoChangeHistory, then close the filtered change sets
    * in a local source workspace. GapException is thrown when a port is current for the component,
    * and acceptCombined catches it to switch to the port work flow when its flags allow.
    */
   public static ItemReportStore acceptIntoComponentSilo(ComponentEntry componentEntry, List<IChangeSetHandle> incomingEntries,
      SourceWorkspace optionalSourceWorkspace, List<ChangeSet> incomingAllowedActiveChangeSets, boolean preflight, boolean validateComponent, GapUtil.GapInfoCollector collector, ScmTransactionContext rtc,
      WorkspaceOperationDescriptor operation) throws TeamRepositoryException
   {
      // An empty list is treated as a caller error and surfaces as a TeamRepositoryException
      // wrapping IllegalStateException, rather than as an empty report.
      if( incomingEntries.isEmpty() )
      {
         throwIllegalState("accept requires incoming entries");
      }
      
      // When a port is already current for this workspace and component, the plain accept is
      // refused before anything is fetched or copied, so no working copy is taken for a refused
      // accept.
      if( rtc.fetchCurrentPort(componentEntry.getWorkspace(), componentEntry.getComponent()) != null )
      {
         throw new GapException("Component has current port, use gap work flow");
      }

      List<ChangeSet> allowedActiveChangeSets = new ArrayList<ChangeSet>();
      List<ChangeSet> changeSetsToClose = Collections.emptyList();
      // Only close-list change sets of this component count here; for example a close list of
      // three change sets, two of them in this component, leaves two in changeSetsToClose, and
      // those two become both allowed actives and the ones entered closed.
      if( optionalSourceWorkspace != null && optionalSourceWorkspace.changeSetsToClose != null && !optionalSourceWorkspace.changeSetsToClose.isEmpty() )
      {
         changeSetsToClose = new ArrayList<ChangeSet>(optionalSourceWorkspace.changeSetsToClose.size());
         for( ChangeSet cs : optionalSourceWorkspace.changeSetsToClose )
         {
            if( cs.getComponent().sameItemId(componentEntry.getComponent()) )
            {
               changeSetsToClose.add(cs);
            }
         }
      }
      // An active incoming change set is allowed only if it is being closed back into the source
      // workspace or the caller listed it; any other active one is rejected by
      // rejectActiveChangeSets below.
      allowedActiveChangeSets.addAll(changeSetsToClose);
      allowedActiveChangeSets.addAll(incomingAllowedActiveChangeSets);

      Set<UUID> incomingChangeSetIds = new HashSet<UUID>( incomingEntries.size() );
      List<IChangeSetHandle> changeSets = new ArrayList<IChangeSetHandle>(incomingEntries.size());
      for( IChangeSetHandle changeSet : incomingEntries )
      {
         changeSets.add(changeSet);
         incomingChangeSetIds.add(changeSet.getItemId());
      }

      // Rejection runs before the working copy is taken, so an accept refused for active change
      // sets leaves the component entry untouched.
      rejectActiveChangeSets(incomingEntries, allowedActiveChangeSets, rtc);

      if( !preflight )
      {
         // The two-argument operation kind is asked with false, so "accept baseline" maps to
         // ACCEPT and "deliver" to DELIVER here instead of the combined kinds.
         componentEntry = rtc.getWorkingCopy(componentEntry, getOperationKind(operation,false));
      }
      // From here on componentEntry is the working copy outside preflight, so the history graph
      // and change history set in acceptIntoChangeHistory land on that copy.
      ItemReportStore itemUpdateReports = acceptIntoChangeHistory(componentEntry, incomingEntries, 
         changeSetsToClose, preflight, validateComponent, collector, rtc, operation);
      
      // close the accepted change sets in the local source workspace
      if( !preflight && optionalSourceWorkspace != null && !optionalSourceWorkspace.isRemote && optionalSourceWorkspace.workspace != null && !changeSetsToClose.isEmpty() )
      {
         // Recorded with the CLOSE_CHANGE_SET kind, whereas the combined path in acceptCombined
         // closes with the kind derived from the operation descriptor.
         new CloseChangeSetsOperation(optionalSourceWorkspace.workspace,
            changeSetsToClose,
            rtc, true, true,
            HistoricEntry.OperationKind.CLOSE_CHANGE_SET).run(null);
      }

      return itemUpdateReports;
   }

   /**
    * Wraps an IllegalStateException in TeamRepositoryException so callers only need to handle the
    * repository exception type.
    */
   protected static void throwIllegalState(String message) throws TeamRepositoryException {
      throw new TeamRepositoryException(new IllegalStateException(message));
   }

   /**
    * Throws ACTIVE_OVERLAP when an item touched by an incoming change set that stays active is
    * also touched by an existing active change set; itemHandleTable supplies the handle used for
    * the path and the exception.
    */
   protected static void ensureNoIncomingActiveOverlapExistingActive(Set<UUID> activeItemIds,
      Set<UUID> incomingActiveItemIds, ConfigurationHandle configHandle, ScmTransactionContext rtc, Map<UUID, IVersionableHandle> itemHandleTable) throws TeamRepositoryException
   {
      // With no incoming change set staying active there is nothing that can overlap, so the
      // existing active items are not examined.
      if( incomingActiveItemIds.isEmpty() )
      {
         return;
      }
      Set<UUID> intersection = new HashSet<UUID>(incomingActiveItemIds);
      intersection.retainAll(activeItemIds);
      if( !intersection.isEmpty() )
      {
         // Only one overlapping item is reported; which one depends on HashSet iteration order
         // when several overlap.
         UUID itemId = intersection.iterator().next();
         IVersionableHandle versionable = itemHandleTable.get(itemId);
         // The path may not resolve in this configuration; then a message without a path is used,
         // and the exception still carries the versionable handle.
         String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, versionable, rtc);
         String message = null;
         if( pathOrNull != null )
         {
            message = NLS.bind(Messages.getString("AcceptImpl.0"), pathOrNull);//$NON-NLS-1$
         } else {
            message = Messages.getString("AcceptImpl.7");//$NON-NLS-1$
         }
         throw ACTIVE_OVERLAP.createException( message, versionable );
      }
   }


   /**
    * Determines how incoming change sets will be entered when we accept them.  The active-ness of a change
    * set on entry into an accept is determined by both its own active-ness as well as the list of change
    * sets being closed back into the source workspace.  Any active incoming change set that is not being
    * closed back into the source workspace, or that is listed to stay active, will be entered as active;
    * any other change set in the incoming list must be entered as closed.
    */
   protected static void determineHistoryEntries(List<IChangeSetHandle> incomingEntries, List<ChangeSet> changeSetsToClose, 
      List<IChangeSetHandle> closedEntries, List<IChangeSetHandle> activeEntries, Set<UUID> incomingToStayActive, ScmTransactionContext rtc) throws TeamRepositoryException {
      // The TreeSet compares by item id, so a fetched ChangeSet matches an entry of the close list
      // whenever their ids are equal, even when they are different objects.
      Set<ChangeSet> toCloseSet = new TreeSet<ChangeSet>( ItemUtil.itemIdComparator );
      toCloseSet.addAll(changeSetsToClose);
      // Each fetched change set is paired with the handle at the same index, so this fetch has to
      // return the change sets in the order of incomingEntries.
      List<ChangeSet> allIncomingChangeSets = rtc.fetchLatest(incomingEntries);
      int index = 0;
      for( ChangeSet changeSet : allIncomingChangeSets )
      {
         IChangeSetHandle entry = incomingEntries.get(index);
         // Active and not being closed, or listed to stay active, goes to activeEntries; for
         // example an active change set that is on the close list and not in incomingToStayActive
         // goes to closedEntries, as does any inactive one not listed.
         if( (changeSet.isActive() && !toCloseSet.contains(changeSet)) || incomingToStayActive.contains(changeSet.getItemId()) )
         {
            activeEntries.add(entry); 
         }
         else {
            closedEntries.add(entry);
         }
         index++;
      }
   }

   /**
    * Applies incoming change sets to one component entry: validates them, checks duplicates and
    * active overlaps, builds item history suffixes, computes new state selections item by item,
    * finalizes them, and outside preflight updates conflicts, rebuilds the front of the history
    * graph and records the configuration changes. The returned store holds the per-item update
    * reports in both modes.
    */
   protected static ItemReportStore acceptIntoChangeHistory(ComponentEntry componentEntry, List<IChangeSetHandle> incomingEntries, List<ChangeSet> changeSetsToClose, boolean preflight, boolean validateComponent, 
      GapUtil.GapInfoCollector collector, ScmTransactionContext rtc, WorkspaceOperationDescriptor operation) throws TeamRepositoryException
   {
      IComponentHandle componentHandle = componentEntry.getComponent();
      IWorkspaceHandle workspaceHandle = componentEntry.getWorkspace();

      List<Conflict> conflicts = componentEntry.getConflicts();

      // Fetched once here and reused for validation, duplicate checks, the item maps and the
      // active-order check.
      List<ChangeSet> incomingChangeSets = rtc.fetchLatest(incomingEntries);

      // The component check is skipped only for a preflight call that passed validateComponent as
      // false.
      if( !preflight || validateComponent )
      {
         // Validate that all incoming change sets are in the same component
         ChangeSetUtils.validateComponentOfChangeSets(incomingChangeSets, componentHandle, rtc);
      }

      // Runs before any state is computed, so a closed incoming change set that is already in the
      // history stops the accept early.
      checkForDuplicatesInHistory(componentEntry.getHistoryGraphNode(), incomingChangeSets, operation, rtc);

      // This set is mutable and grows below with the items of incoming change sets that stay
      // active.
      Set<UUID> affectedItemIds = ConfigUtil.affectedItemIds(incomingChangeSets);

      // compute item handle table
      Map<UUID, IVersionableHandle> affectedItemHandles = ConfigUtil.affectedItemsMap(incomingChangeSets);

      // Active change sets already at the front of this component's history; their presence
      // decides which of the two graph-update branches runs at the end.
      List<ChangeSet> activeChangeSets = rtc.fetchLatest(HistoryGraphUtil.activeChangeSetHandles(rtc, componentEntry.getHistoryGraphNode()));

      List<ChangeSet> currentActiveChangeSets = null;
      // currentActiveChangeSets keeps its own copy because activeChangeSets is reassigned after
      // generateChangeSetMaps; it is non-null exactly when hasActiveChangeSets is true, which the
      // else branch below relies on.
      boolean hasActiveChangeSets = !activeChangeSets.isEmpty();
      if( hasActiveChangeSets )
      {
         currentActiveChangeSets = new ArrayList<ChangeSet>( activeChangeSets.size() );
         currentActiveChangeSets.addAll( activeChangeSets );
      }

      Set<UUID> toBeClosedIds = ConfigUtil.getItemIds( changeSetsToClose );
      Map<UUID,ChangeSet> incomingToStayActive = new HashMap<UUID,ChangeSet>( incomingChangeSets.size() );
      // Incoming change sets must list all closed ones before any active one; for example [closed,
      // active, active] passes, while [active, closed] throws on the second element.
      boolean seenActive = false;
      for( ChangeSet cs : incomingChangeSets )
      {
         if( cs.isActive() )
         {
            seenActive = true;
            // An active incoming change set that is on the close list enters history as closed, so
            // it is kept out of incomingToStayActive.
            if( !toBeClosedIds.contains( cs.getItemId() ) )
               incomingToStayActive.put( cs.getItemId(), cs );
         } else {
            if( seenActive )
            {
               throw new TeamRepositoryException( Messages.getString("AcceptImpl.1") );//$NON-NLS-1$
            }
         }
      }
      Set<UUID> activeItemIds = ConfigUtil.affectedItemIds( activeChangeSets );
      // Reject incoming active change sets that overlap each other
      Set<UUID> incomingActiveItemIds = new HashSet<UUID>();
      // removeAll returns true when any item of this change set was already claimed by an earlier
      // incoming active one; for example A touching {x, y} then B touching {y} throws on B.
      for( ChangeSet cs : incomingToStayActive.values() ) {
         Set<UUID> proposedItemIds = ConfigUtil.affectedItemIds(cs);
         if( incomingActiveItemIds.removeAll(proposedItemIds) )
         {
            throw ACTIVE_OVERLAP.createException( Messages.getString("AcceptImpl.2") );//$NON-NLS-1$
         }
         // Adding only after the check keeps each change set's own items from being counted as an
         // overlap with itself.
         incomingActiveItemIds.addAll(proposedItemIds);
         affectedItemIds.addAll(proposedItemIds);

      }

      ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(componentEntry);

      // Incoming actives are checked against each other first, then against the existing active
      // change sets of the component.
      ensureNoIncomingActiveOverlapExistingActive(activeItemIds, incomingActiveItemIds, configHandle, rtc, affectedItemHandles);


      // The changes made by the active change sets, mapped by item
      List<ChangeSet> tmpChangeSets = new ArrayList<ChangeSet>( activeChangeSets.size() );
      Map<UUID, Change> activeChangeMap = new HashMap<UUID, Change>();
      Map<UUID, ChangeSet> activeChangeSetForItem = new HashMap<UUID, ChangeSet>();
      // activeChangeMap maps each item to its change in the active change sets; when several
      // active change sets touch an item, the one later in the list wins.
      generateChangeSetMaps(rtc, incomingChangeSets, activeChangeSets, tmpChangeSets, activeChangeMap, activeChangeSetForItem);
      activeChangeSets = tmpChangeSets;


      // change histories for the items involved
      ItemHistoryMap itemHistories = 
         computeItemHistorySuffixesForAccept(componentEntry, affectedItemHandles, incomingChangeSets, incomingToStayActive.keySet(), activeChangeSets, conflicts, activeChangeMap, rtc, operation, collector, preflight);

      // set up the return data
      ItemReportStore itemUpdateReportPieces = new ItemReportStore(componentHandle, affectedItemHandles);

      
      // new state map
      IVersionablePropertyCache stateMap = StateUtils.createVersionableMapping( (int)(itemHistories.size() / 0.75) );
      // Fills stateMap with the properties of every end state that is not absent, which supplies
      // the parent ids read just below.
      fetchNewStates(rtc, affectedItemHandles, itemHistories, stateMap);

      // fetch selections from  component entry
      Map<UUID, IVersionableHandle> newParentHandles = new HashMap<UUID, IVersionableHandle>( stateMap.size() );
      // Collects each distinct parent folder of a new end state once, so the selections of those
      // folders can be read together with the affected items.
      for( UUID stateId: stateMap.stateIds() ) {
         UUID parentId = stateMap.getParent(stateId);
         if( parentId != null )
         {
            if( !newParentHandles.containsKey(parentId) )
            {
               newParentHandles.put( parentId, (IVersionableHandle)IFolder.ITEM_TYPE.createItemHandle(parentId, null) );
            }
         }
      }
      
      SelectionTable currentStateSelections = new SelectionTable();
      // Both calls fill the same table: first with the affected items, then with the new parent
      // folders, using different option values.
      rtc.retrieveStateSelections(configHandle, affectedItemHandles.values(), currentStateSelections, 14);
      
      rtc.retrieveStateSelections(configHandle, newParentHandles.values(), currentStateSelections, 6);
      
      Component component = rtc.fetchLatest(componentHandle);

      // std state selection map
      Map<UUID, ModifiedStateSelection> modifiedStateSelections = new HashMap<UUID, ModifiedStateSelection>();

      Set<UUID> groupConflictedItemIds = new HashSet<UUID>();

      Map<UUID, Conflict> conflictMap = ConflictUtils.createConflictMap(conflicts);
      
      // Decides the resulting selection of each affected item, fills the report pieces and
      // modified selections, detects conflicts against the current selections and records items
      // that newly join group conflicts.
      HistoryGraphUtil.processItemByItem(rtc, preflight, workspaceHandle, affectedItemHandles, itemHistories, itemUpdateReportPieces,
         currentStateSelections, conflictMap, activeChangeMap, modifiedStateSelections, configHandle, stateMap, component, groupConflictedItemIds, collector);

      // Incidental conflict analysis runs only when the entry already has conflicts; its
      // resolutions are passed to updateConflicts later.
      List<IVersionableHandle> resolutions = conflictMap.isEmpty() ? Collections.<IVersionableHandle>emptyList() :
         ConflictUtils.analyzeIncidentalConflictsForResolution(rtc, configHandle, conflictMap, HistoryGraphUtil.createEndStateMap(itemHistories, itemUpdateReportPieces, currentStateSelections, conflictMap),
            stateMap, currentStateSelections, groupConflictedItemIds, component, modifiedStateSelections, itemUpdateReportPieces);
      
      // Ensure write access to items in new group conflicts
      Set<UUID> existingItems = new HashSet<UUID>( conflictMap.keySet() );
      groupConflictedItemIds.removeAll(existingItems);
      if( !groupConflictedItemIds.isEmpty() )
      {
         IVersionableHandle[] versionables = new IVersionableHandle[groupConflictedItemIds.size()];
         int count = 0;
         for( UUID uuid : groupConflictedItemIds )
         {
            versionables[count++] =  affectedItemHandles.get( uuid );
         }
         try {
            rtc.validateWriteAccess(component, versionables );
         } catch( VersionablePermissionDeniedException e ) {
            // A permission failure is rethrown as ConflictsProhibitOperationException naming the
            // logged-in user, with the original exception as cause.
            throw new ConflictsProhibitOperationException( NLS.bind( Messages.getString("AcceptImpl.8"), rtc.getLoggedInContributor().getUserId() ), e ); //$NON-NLS-1$
         }
      }

      FinalizeStateSelectionsOperation op = new FinalizeStateSelectionsOperation(component, modifiedStateSelections, configHandle, currentStateSelections, workspaceHandle, rtc );
      // The finalized selections are computed in both modes but are applied to the configuration
      // only at the end, outside preflight.
      IFinalizedStateSelections finalizedSelections = op.run(null);

      // Preflight stops here with the reports; the conflict table, history graph and configuration
      // stay as they were.
      if( preflight )
      {
         return itemUpdateReportPieces;
      }

      List<IChangeSetHandle> closedEntries = new ArrayList<IChangeSetHandle>(incomingEntries.size());
      List<IChangeSetHandle> activeEntries = new ArrayList<IChangeSetHandle>();
      // Splitting happens only now because only the real accept writes graph nodes, and closed and
      // active entries are placed differently in the graph.
      determineHistoryEntries(incomingEntries, changeSetsToClose, closedEntries, activeEntries, incomingToStayActive.keySet(), rtc);
      
      // Now, update conflict table
      ConflictUtils.updateConflicts(workspaceHandle, conflicts, itemUpdateReportPieces, resolutions, component, rtc);
      
      // With no existing active change sets the accepted change sets go straight on the current
      // front node: closed entries first, then the incoming active ones.
      if( !hasActiveChangeSets )
      {
         HistoryGraphNode currentNode = rtc.fetchHistoryGraphNode(componentEntry.getHistoryGraphNode());

         for( IChangeSetHandle handle : closedEntries ) 
         {
            // The handle is rebuilt from the item id alone with a null second argument, so the
            // graph node is made from a plain change set handle rather than the incoming one.
            handle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(handle.getItemId(), null);
            currentNode = rtc.createGraphNodeFromStateHandle(handle, currentNode);
         }

         for( IChangeSetHandle handle : activeEntries )
         {
            ChangeSet changeSet = rtc.fetchLatest(handle);
            currentNode = rtc.createGraphNode(changeSet, currentNode);
         }
         // The entry's history graph node and change history handle both move to the new front
         // node.
         componentEntry.setHistoryGraphNode(currentNode.getHashIdentifier());
         // set new front node
         ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
         chh.setItemId(currentNode.getId());
         componentEntry.setChangehistory(chh);

      }
      else
      {
         // skip past the existing active change sets, then re-add them after the accepted ones
         Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(componentEntry.getHistoryGraphNode());
         HistoryGraphNode currentNode = null;
         try {
            // The page size is the active count plus one, so a single page reaches the first node
            // without an active change set; for example three actives give a page size of four.
            int desiredMax = currentActiveChangeSets.size() + 1;
            while( iterator.hasNext(desiredMax) )
            {
               currentNode = iterator.next(desiredMax);
               // The first node without an active change set becomes the base that the closed
               // entries are appended to.
               if( !currentNode.containsActiveChangeSet() )
               {
                  break;
               }
            }

            // re-roll all accepted change sets
            for( IChangeSetHandle handle : closedEntries ) 
            {
               handle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(handle.getItemId(), null);
               currentNode = rtc.createGraphNodeFromStateHandle(handle, currentNode);
            }
            
            // Existing actives are re-added from the last element of currentActiveChangeSets to
            // the first, giving base, closed incoming, existing actives, incoming actives as the
            // new front order.
            for( int i = currentActiveChangeSets.size() - 1; i >= 0; i-- )
            {
               ChangeSet changeSet = currentActiveChangeSets.get(i);
               currentNode = rtc.createGraphNode(changeSet, currentNode);
            }
            
            // re-roll all incoming active change sets
            for( IChangeSetHandle handle : activeEntries )
            {
               ChangeSet changeSet = rtc.fetchLatest(handle);
               currentNode = rtc.createGraphNode(changeSet, currentNode);
            }
            
            componentEntry.setHistoryGraphNode(currentNode.getHashIdentifier());
            // set new front node
            ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
            chh.setItemId(currentNode.getId());
            componentEntry.setChangehistory(chh);
         } finally{
            // Closed in finally so the graph iterator is released even when creating a node
            // throws.
            iterator.close();
         }
      }
      // The finalized selections are recorded last, after the history graph update and conflict
      // table update have succeeded.
      rtc.addConfigurationChanges(configHandle, finalizedSelections);

      return itemUpdateReportPieces;
   }

   private static HistoricEntry.OperationKind getOperationKind(WorkspaceOperationDescriptor operation)
   {
      // Same as the two-argument form with true, so "accept baseline" and "deliver" map to their
      // combined kinds.
      return getOperationKind(operation, true);
   }

   /**
    * Maps the operation name to a historic entry kind; "accept baseline" and "deliver" become
    * combined kinds only when haveBaselineOrGraphNode is true, and any name not listed throws
    * IllegalStateException.
    */
   private static HistoricEntry.OperationKind getOperationKind(WorkspaceOperationDescriptor operation, boolean haveBaselineOrGraphNode)
   {
      if( operation.getOperationName().equals("accept") )
      {
         return HistoricEntry.OperationKind.ACCEPT;
      } else if( operation.getOperationName().equals("accept baseline") ) {
         return haveBaselineOrGraphNode ? HistoricEntry.OperationKind.ACCEPT_COMBINED : HistoricEntry.OperationKind.ACCEPT; 
      } else if( operation.getOperationName().equals("deliver"))
      {
         return haveBaselineOrGraphNode ? HistoricEntry.OperationKind.DELIVER_COMBINED : HistoricEntry.OperationKind.DELIVER;
      } else if( operation.getOperationName().equals("resume"))
      {
         return HistoricEntry.OperationKind.RESUME;
      } else if( operation.getOperationName().equals("history harmonization") )
      {
         return HistoricEntry.OperationKind.HARMONIZE_WORKSPACE_HISTORY;
      } else {
         throw new IllegalStateException();
      }
   }

   /**
    * Groups items by the parent id of their selection, skipping selections with a null state; a
    * null parent id becomes its own key in the HashMap.
    */
   protected static Map<UUID,Collection<VersionableHandle>> calculateOldChildren(Map<UUID, StateSelection> currentStateSelections) {
      Map<UUID,Collection<VersionableHandle>> oldChildItemTable = new HashMap<UUID,Collection<VersionableHandle>>();
      for( StateSelection s : currentStateSelections.values() )
      {
         if( s.getState() != null )
         {
            UUID parentId = s.getParent();
            Collection<VersionableHandle> c = oldChildItemTable.get(parentId);
            if( c == null )
            {
               c = new ArrayList<VersionableHandle>();
               oldChildItemTable.put(parentId, c);
            }
            c.add((VersionableHandle)s.getItem());
         }
      }
      return oldChildItemTable;
   }


   /**
    * For each affected item, every end state of its history that is not absent gets a versionable
    * handle with that state id; all of them are fetched in one call into stateMap.
    */
   protected static void fetchNewStates(ScmTransactionContext rtc, Map<UUID, IVersionableHandle> affectedItemHandles, ItemHistoryMap itemHistories, IVersionablePropertyCache stateMap) throws TeamRepositoryException {
      Map<UUID, IVersionableHandle> statesToFetch = new HashMap<UUID, IVersionableHandle>( itemHistories.size() );
      for( IVersionableHandle sh : affectedItemHandles.values() ) 
      {
         UUID itemId = sh.getItemId();
         // Every affected item is expected to have a history in itemHistories, since endStates is
         // read without a null check.
         VItemHistory itemHistory = itemHistories.get(itemId);
         for( IVState endState : itemHistory.endStates() ) 
         {
            if( !endState.isAbsent() ) {
               // The handle is built from the item's handle and then given the end state's id, so
               // the fetch reads that exact state.
               VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle( (VersionableHandle) sh, true );
               stateHandle.setStateId( endState.getStateUUID() );
               statesToFetch.put( endState.getStateUUID(), stateHandle );
            }
         }
      }
      StateUtils.fetchVersionableProperties( statesToFetch.values(), rtc, stateMap );
   }

   /**
    * Fills proposedParentTable with item id to the parent folder ids of its end states. A single
    * end state always proposes its parent; with several end states, the one matching the current
    * selection is skipped (both absent, or same state id). Then, for each item that already has
    * proposals, its current parent is added if that parent is not itself affected; for example x
    * ending in S1 (selected, folder F1) and S2 (folder F2) gives x to {F2, F1}.
    */
   protected static void calculateProposedParents(ScmTransactionContext rtc, Map<UUID, VersionableHandle> affectedItemHandles,
      ItemHistoryMap itemHistories, Map<UUID, StateSelection> currentStateSelections, Map<UUID, Set<UUID>> proposedParentTable) throws TeamRepositoryException
   {
      for( VersionableHandle sh : affectedItemHandles.values() )
      {
         UUID itemId = sh.getItemId();
         VItemHistory itemHistory = itemHistories.get(itemId);
         List<IVState> endStates = itemHistory.endStates();
         if (endStates.size() == 1) {
            computeParentForState(rtc, sh, endStates.get(0), proposedParentTable);
         } else {
            StateSelection selectedState = currentStateSelections.get(itemId);
            for( IVState endState : itemHistory.endStates() )
            {
               // The end state matching what is already selected proposes nothing new, so only
               // differing end states contribute parents.
               if( (selectedState.getState() == null && endState.isAbsent()) ||
                  (selectedState.getState() != null && !endState.isAbsent() && selectedState.getState().equals(endState.getStateUUID())) ) 
               {
                  continue;
               }

               computeParentForState(rtc, sh, endState, proposedParentTable);
            }
         }
      }
      
      // Add the currently selected parents of items that have proposed parents
      for( StateSelection s : currentStateSelections.values() )
      {
         UUID parentId = s.getParent();
         UUID itemId = ((VersionableHandle)s.getItem()).getItemId();
         // The current parent is added only for items with a current state, an unaffected parent
         // and at least one proposed parent already recorded.
         if( s.getState() != null && !affectedItemHandles.containsKey(parentId) && proposedParentTable.containsKey(itemId) ) {
            proposedParentTable.get(itemId).add(parentId);
         }
      }
   }

   /**
    * Fetches the complete state and records its parent folder id for the item; absent states and
    * states with a null parent add nothing.
    */
   protected static void computeParentForState(ScmTransactionContext rtc, VersionableHandle sh, IVState state, Map<UUID, Set<UUID>> proposedParentTable) throws TeamRepositoryException {
      // absent states have no parent
      if( !state.isAbsent() )
      {
         VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(sh, true);
         stateHandle.setStateId(state.getStateUUID());
         Versionable versionableState = (Versionable)rtc.scmItemService().fetchStateTrusted(stateHandle, IScmItemService.COMPLETE);
         if( versionableState.getParent() != null )
         {
            Set<UUID> parentSet = proposedParentTable.get(sh.getItemId());
            if( parentSet == null )
            {
               parentSet = new HashSet<UUID>();
               proposedParentTable.put(sh.getItemId(), parentSet);
            }
            parentSet.add(versionableState.getParent().getItemId());
         }
      }
   }

   /**
    * Copies each active change set into tmpChangeSets in order and records, per item, its change
    * and owning change set; a later change set overwrites an earlier one for the same item.
    */
   protected static void generateChangeSetMaps(ScmTransactionContext rtc, List<ChangeSet> incomingChangeSets, List<ChangeSet> activeChangeSets, List<ChangeSet> tmpChangeSets, Map<UUID, Change> activeChangeMap, Map<UUID, ChangeSet> activeChangeSetForItem) throws TeamRepositoryException {
      for( Iterator<ChangeSet> iter = activeChangeSets.iterator(); iter.hasNext(); )
      {
         ChangeSet changeSet = iter.next();
         tmpChangeSets.add( changeSet );
         for( Iterator<Change> it2 = changeSet.changes().iterator(); it2.hasNext(); )
         {
            Change change = it2.next();
            activeChangeSetForItem.put( change.getItem().getItemId(), changeSet );
            activeChangeMap.put( change.getItem().getItemId(), change );
         }
      }
   }

   /**
    * Page size for history and change-set iterators in this class, also used as the batch size
    * when fetching requested change sets in determineUnseenComponentIds.
    */
   static private final int SAMPLE_SIZE = 2048;

   /**
    * Walks the whole history from nodeHash and throws DUPLICATE_CHANGE_SET on the first node whose
    * change set is a closed incoming one; active incoming change sets are never checked. The
    * message depends on the operation name, and an unlisted name throws IllegalStateException, but
    * only when a duplicate is found.
    */
   protected static void checkForDuplicatesInHistory(String nodeHash, List<ChangeSet> incomingChangeSets, WorkspaceOperationDescriptor operation, ScmTransactionContext rtc) throws TeamRepositoryException
   {
      if( incomingChangeSets.isEmpty() )
         return;
         
      // Sized at four thirds of the list size; for example 30 incoming change sets give an initial
      // capacity of 40.
      Set<UUID> changeSetIds = new HashSet<UUID>( (incomingChangeSets.size() * 4) / 3 );
      for( ChangeSet cs : incomingChangeSets )
      {
         if( !cs.isActive() )
         {
            changeSetIds.add(cs.getItemId());
         }
      }
      Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(nodeHash);
      try {
         while( iterator.hasNext(SAMPLE_SIZE) )
         {
            HistoryGraphNode node = iterator.next(SAMPLE_SIZE);
            if( changeSetIds.contains(node.getChangeSetId()) )
            {
               String message;
               if( operation.getOperationName().equals("accept") )
               {
                  message = Messages.getString("AcceptImpl.3");//$NON-NLS-1$
               } else if( operation.getOperationName().equals("accept baseline") ) {
                  message = Messages.getString("AcceptImpl.3");//$NON-NLS-1$
               } else if( operation.getOperationName().equals("deliver"))
               {
                  message = Messages.getString("AcceptImpl.3A");//$NON-NLS-1$
               } else if( operation.getOperationName().equals("resume"))
               {
                  message = Messages.getString("AcceptImpl.3B"); //$NON-NLS-1$
               } else {
                  throw new IllegalStateException();
               }

               throw DUPLICATE_CHANGE_SET.createException( message, node.getChangeSetHandle() );
            }
         } 
      } finally {
         // Closed in finally, so the iterator is released both when a duplicate is thrown and when
         // the walk ends normally.
         iterator.close();
      }       
   }


   /**
    * Fetches the incoming change sets and rejects any active one not in the allowed list.
    */
   protected static void rejectActiveChangeSets(List<IChangeSetHandle> incomingEntries, List<ChangeSet> allowedActiveChangeSets, ScmTransactionContext rtc) throws TeamRepositoryException
   {
      List<ChangeSet> incomingChangeSets = FetchUtil.fetchAllLatest(incomingEntries, rtc);
      rejectActiveChangeSetsInternal(incomingChangeSets, allowedActiveChangeSets, rtc);
   }

   protected static void rejectActiveChangeSetsInternal(List<ChangeSet> incomingChangeSets,
      List<ChangeSet> allowedActiveChangeSets, ScmTransactionContext rtc) throws TeamRepositoryException
   {
      // Compared by item id, so a change set is allowed when any allowed entry has the same id.
      Set<ChangeSet> okToAcceptActives = new TreeSet<ChangeSet>( ItemUtil.itemIdComparator );
      okToAcceptActives.addAll(allowedActiveChangeSets);
      for( ChangeSet changeSet : incomingChangeSets )
      {
         // The first active change set not in the allowed set throws; the remaining ones are not
         // examined.
         if( changeSet.isActive() && !okToAcceptActives.contains(changeSet) )
         {
            throw ChangeSetUtils.ACTIVE_CHANGE_SETS.createException( Messages.getString("AcceptImpl.4"), changeSet ); //$NON-NLS-1$
         }
      }
   }

   /**
    * Calculates the history suffixes of the affected items from the incoming and the existing active change sets.
    * @param itemHandleTable map from item id to versionable handle
    * @return a map from item id to its change history
    * @throws TeamRepositoryException
    */
   protected static ItemHistoryMap computeItemHistorySuffixesForAccept(ComponentEntry componentEntry, 
      Map<UUID, IVersionableHandle> itemHandleTable, List<ChangeSet> incomingChangeSets, Set<UUID> incomingToStayActive, List<ChangeSet> activeChangeSets,
      List<Conflict> conflicts, Map<UUID,Change> activeChangeMap, ScmTransactionContext rtc, WorkspaceOperationDescriptor operation, 
      GapUtil.GapInfoCollector collector, boolean preflight) throws TeamRepositoryException {
      // Builds one empty suffix history per item of itemHandleTable, then sets proposed point
      // states for conflicted items, appends the incoming changes, appends the existing active
      // changes, and finally anchors the suffixes with detectGaps.
      boolean useLca = rtc.service(IInternalScmService.class).isLcaEnabled();
      ItemHistoryMap itemHistoryTable = ItemHistoryMap.createItemHistoryMap(itemHandleTable, useLca);

      // For each conflicted item that is also affected, the proposed state from the conflict and
      // its active change becomes the proposed point state, with NULL_STATE when there is none;
      // conflicts on other items are ignored.
      for( Conflict c : conflicts ) {
         VItemHistory h = itemHistoryTable.get(c.getVersionable().getItemId());
         if( h != null )
         {
            Change chg = activeChangeMap.get(c.getVersionable().getItemId());
            UUID proposed = ConflictUtils.getProposedState(c, chg, rtc.getLog());
            h.setProposedPointState( proposed == null ? UUState.NULL_STATE : new UUState(proposed) );
         }
      }
      
      // With no affected items there are no suffixes to fill, so neither the change loops nor gap
      // detection run.
      if( itemHandleTable.isEmpty() )
      {
         // Nothing more to do...
         return itemHistoryTable;
      }

      // Incoming changes are appended in list order; changes of change sets staying active go in
      // as active changes, and changes to items outside the table are skipped.
      for( ChangeSet changeSet : incomingChangeSets )
      {
         boolean isActive = incomingToStayActive.contains(changeSet.getItemId());
         for( Change change : changeSet.changes() )
         {
            UUID itemId = change.getItem().getItemId();
            VItemHistory suffixHistory = itemHistoryTable.get(itemId);
            if(suffixHistory != null ) {
               IVChange chg = ScmServiceInternal.convertChange(changeSet, change);
               if( isActive ) 
                  suffixHistory.appendActiveChange( chg );
               else
                  suffixHistory.appendChange( chg );
            }
         }
      }
      
      // Every item touched by an existing active change set is recorded, even items outside the
      // table, because detectGaps treats these as changes inserted after the incoming ones.
      Set<UUID> itemsInActiveChangeSets = new HashSet<UUID>();
      for( ChangeSet changeSet : activeChangeSets )
      {
         for( Change change : changeSet.changes() )
         {
            UUID itemId = change.getItem().getItemId();
            itemsInActiveChangeSets.add(itemId);
            if( itemHandleTable.containsKey(itemId) )
            {
               VItemHistory suffixHistory = itemHistoryTable.get(itemId);
               if(suffixHistory != null ) 
                  suffixHistory.appendActiveChange( ScmServiceInternal.convertChange(changeSet, change) );
            }
         }
      }

      // A gap in a real accept throws IllegalStateException; in preflight the gaps stay in the
      // collector and the histories are still returned.
      boolean gapDetected = detectGaps(componentEntry, null, null, itemHandleTable, itemsInActiveChangeSets, itemHistoryTable, rtc, operation, collector);
      if( gapDetected && !preflight )
      {
         throw new IllegalStateException();
      }

      return itemHistoryTable;
   }

   /**
    * Anchors each item's suffix to a known state. Takes either a componentEntry or a
    * historyGraphNode with componentHandle, never both, otherwise IllegalArgumentException. Each
    * round reads the selections of the configuration at the latest visited node, resolves items
    * whose loose beginnings are covered, and prepends the next closed change set's changes.
    * Returns false once every item is resolved, and true when history ends with an item whose
    * start is more than a single absent state.
    */
   protected static boolean detectGaps(ComponentEntry componentEntry, String historyGraphNode, IComponentHandle componentHandle, Map<UUID, IVersionableHandle> itemHandleTable,
      Set<UUID> itemsInsertedAfterIncoming, ItemHistoryMap itemHistoryTable, ScmTransactionContext rtc, WorkspaceOperationDescriptor operation, GapUtil.GapInfoCollector collector) throws TeamRepositoryException
   {
      if( collector == null )
      {
         // A null collector gets a fresh one for this operation, so the caller then learns about
         // gaps only through the return value.
         collector = new GapUtil.GapInfoCollector(operation);
      }

      String firstConfigGN;
      if( componentEntry == null )
      {
         if( historyGraphNode == null || componentHandle == null )
            throw new IllegalArgumentException();
         firstConfigGN = historyGraphNode;
      } else {
         if( historyGraphNode != null || componentHandle != null)
            throw new IllegalArgumentException();
         historyGraphNode = componentEntry.getHistoryGraphNode();
         componentHandle = componentEntry.getComponent();
         // For a component entry the first configuration is the one keyed by the entry's own id,
         // whereas the graph-node form uses the node hash itself.
         firstConfigGN = componentEntry.getItemId().getUuidValue();
      }


      Map<UUID,Set<IVState>> looseBeginningsTable = new HashMap<UUID,Set<IVState>>();

      for( Map.Entry<UUID, IVersionableHandle> entry : itemHandleTable.entrySet() )
      {
         UUID itemId = entry.getKey();
         VItemHistory suffixHistory = itemHistoryTable.get(itemId);
         // Loose beginnings start as the suffix's start states; each must be matched by a selected
         // state or absorbed by a prepended change before the item counts as resolved.
         Set<IVState> looseBeginnings = new HashSet<IVState>( suffixHistory.startStates() );
         looseBeginningsTable.put(itemId, looseBeginnings);
      }

      Map<UUID,IVersionableHandle> unresolvedItemHandleTable = new HashMap<UUID,IVersionableHandle>(itemHandleTable);
      Map.Entry<HistoryGraphNode,ChangeSet> recent = null;
      Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode, ChangeSet>> iterator = null;
      try {
         boolean iteratingThroughActive = true;
         boolean modified = false;
         while(true)
         {
            Map<UUID, StateSelection> stateSelections = null;
            ConfigurationHandle configHandle = null;
            // The first round reads the starting configuration; later rounds read the
            // configuration for the most recently visited node, and a null configuration means no
            // selections are applied that round.
            if( recent == null )
            {
               // first time around...
               configHandle = rtc.getConfigForHistoryGraphNode(firstConfigGN);
            } else {
               configHandle = rtc.getConfigForHistoryGraphNode(recent.getKey().getHashIdentifier());
            }
            if( configHandle != null )
            {
               stateSelections = ScmServiceInternal.internalRetrieveStateSelectionsForItems(configHandle, unresolvedItemHandleTable.values(), rtc);
            }
            // Anything still unresolved?
            Set<UUID> justResolvedItemIds = new HashSet<UUID>();
            for( Map.Entry<UUID,IVersionableHandle> entry : unresolvedItemHandleTable.entrySet() )
            {
               UUID itemId = entry.getKey();
               VItemHistory suffixHistory = itemHistoryTable.get(itemId);
               
               Set<IVState> looseBeginnings = looseBeginningsTable.get(itemId);
               // Prepending can change the start states, so beginnings that are no longer start
               // states are dropped; for example a start of {S1} followed by prepending S0 to S1
               // leaves {S0}, and intersecting that with {S1} resolves the item.
               Set<IVState> entryStates = new HashSet<IVState>( suffixHistory.startStates() );
               entryStates.retainAll(looseBeginnings);
               looseBeginnings = entryStates;
               looseBeginningsTable.put(itemId, looseBeginnings);
               
               // While still passing active nodes, items touched by change sets inserted after the
               // incoming ones are skipped, so their current selection is not used as an anchor.
               if( stateSelections != null && (!iteratingThroughActive || !itemsInsertedAfterIncoming.contains(itemId)) )
               {
                  StateSelection sel = stateSelections.get(itemId);
                  // The selected state, possibly null, becomes the point state and is removed from
                  // the loose beginnings.
                  IVState state = new UUState(sel.getState());
                  looseBeginnings.remove(state);
                  suffixHistory.setPointState(state);
               }
               
               if( looseBeginnings.isEmpty() )
               {
                  justResolvedItemIds.add(itemId);
               }
            }
            // modified remembers whether any item was resolved since the current iterator was
            // opened.
            modified |= unresolvedItemHandleTable.keySet().removeAll(justResolvedItemIds);

            if( unresolvedItemHandleTable.isEmpty() )
            {
               // every item's history connects to a known state
               return false;
            }

            // When items were resolved and the current page is used up, the iterator is dropped so
            // the next one is opened only for the items still unresolved.
            if( modified && iterator != null && !iterator.pageHasNext(SAMPLE_SIZE) )
            {
               iterator.close();
               iterator = null;
               modified = false;
            }

            if( iterator == null )
            {
               String node = null;
               if( recent == null )
               {
                  node = historyGraphNode;
               } else {
                  // A new iterator starts at the given node on the first round, otherwise at the
                  // ancestor of the last visited node; a null ancestor leaves the iterator null,
                  // which counts as end of history.
                  node = recent.getKey().getAncestorHash();
               }
               if( node != null )
               {
                  iterator = rtc.getChangeSetsAffectingVersionableItemsIterator(node, 
                     unresolvedItemHandleTable.values().toArray(new IVersionableHandle[unresolvedItemHandleTable.size()]),
                     false, true);
               }
            }
            // History is exhausted while some items remain unresolved.
            if( iterator == null || !iterator.hasNext(SAMPLE_SIZE) )
            {
               // end of history: report the unresolved items as gaps
               boolean hasGaps = false;
               for( Map.Entry<UUID, IVersionableHandle> entry : unresolvedItemHandleTable.entrySet() )
               {
                  UUID itemId = entry.getKey();
                  VItemHistory suffixHistory = itemHistoryTable.get(itemId);
                  
                  // An item is a gap when its suffix has several start states or one start state
                  // that is not absent; an item created inside the suffix, whose only start is
                  // absent, is not reported.
                  if( suffixHistory.startStates().size() > 1 || (suffixHistory.startStates().size() == 1 && !suffixHistory.startState().isAbsent() ) )
                  {
                     Set<IVState> beginnings = looseBeginningsTable.get(itemId);
                     Set<UUID> startStates = new HashSet<UUID>(beginnings.size());
                     for( IVState s : beginnings )   
                        startStates.add(s.getStateUUID());
                     collector.addGapInfo(componentHandle, itemHandleTable.get(itemId), startStates );
                     hasGaps = true;
                  }
               }
               // handleGap runs at the end of history whether or not any gap was added to the
               // collector.
               collector.handleGap(componentHandle);

               return hasGaps;
            }

            // A closed change set ends the active phase for good and its changes are prepended;
            // active ones are passed over without prepending.
            recent = iterator.next(SAMPLE_SIZE);
            if( !recent.getValue().isActive() )
            {
               iteratingThroughActive = false;
               prependEraToHistorySuffixForAccept(recent.getValue(), itemHistoryTable, rtc);
            }
         }
      } finally {
         if( iterator != null )
         {
            // The iterator is closed on every exit, including the early return when everything
            // resolves.
            iterator.close();
         }
      }
   }

   /**
    * Result of a combined accept: the update report and, for a deliver, the operation report.
    */
   public static class CombinedAcceptResult
   {
      /**
       * Set only for a stream deliver, which runs through the process transaction; null for the
       * direct path.
       */
      public final IOperationReport forDeliver_opReport;
      public final UpdateReport updateReport;

      public CombinedAcceptResult(UpdateReport update, IOperationReport opReport)
      {
         this.updateReport = update;
         this.forDeliver_opReport = opReport;
      }
   }

   /**
    * Source of an accept or deliver; closing change sets back into it happens only when isRemote
    * is false and workspace is non-null.
    */
   public static class SourceWorkspace
   {
      public final boolean isRemote;
      public final IWorkspace workspace;
      /**
       * May list change sets of several components; callers filter or group it by component before
       * use.
       */
      public final List<ChangeSet> changeSetsToClose;

      public SourceWorkspace(IWorkspace w, List<ChangeSet> changeSetsToClose, boolean isRemote )
      {
         this.workspace = w;
         this.changeSetsToClose = changeSetsToClose;
         this.isRemote = isRemote;
      }
   }
   
   /**
    * Holds either a component entry or a baseline as the seed for one component; only one of ce
    * and baseline is set.
    */
   public static class BaselineOrComponentEntry
   {
      public final IBaselineHandle baseline;
      public final String graphNode;
      private final ComponentEntry ce;
      
      /**
       * The graph node is captured at construction, so later changes to the entry's history graph
       * node are not seen through this object.
       */
      public BaselineOrComponentEntry(ComponentEntry ce)
      {
         this.baseline = null;
         this.graphNode = ce.getHistoryGraphNode();
         this.ce = ce;
      }

      /**
       * A null baseline is rejected so that getGraphNode and getComponent always have a source.
       */
      public BaselineOrComponentEntry(IBaselineHandle b)
      {
         if( b == null )
            throw new IllegalArgumentException();
         this.baseline = b;
         this.graphNode = null;
         this.ce = null;
      }

      /**
       * With a baseline the graph node is fetched on each call from the latest baseline.
       */
      public String getGraphNode(ScmTransactionContext rtc) throws TeamRepositoryException
      {
         if( graphNode != null )
            return graphNode;
         else {
            return rtc.fetchLatest(baseline).getHistoryGraphNode();
         }
      }
      
      public IComponentHandle getComponent(ScmTransactionContext rtc) throws TeamRepositoryException {
         if( ce != null )       
            return ce.getComponent();
         else
            return rtc.fetchLatest(baseline).getComponent();
      }
      
      public IBaselineHandle getBaseline()
      {
         return baseline;
      }
      
      /**
       * The basis is the baseline itself, or otherwise the component entry's current basis.
       */
      public IBaselineHandle getBasis(ScmTransactionContext rtc) throws TeamRepositoryException {
         if( baseline != null )
         {
            return baseline;
         }
         else
         {
            return ce.getBasis();
         }
      }

      public ComponentEntry getComponentEntry()
      {
         return ce;
      }

   }

   /**
    * Accepts change sets and baselines or eras into a workspace across components. Flag bit 0x1
    * selects preflight, 0x20 selects n-way conflict reduction and 0x2 lets gaps go to the port
    * work flow. Components are grouped and checked against the workspace first; then the doAccept
    * runnable processes each component entry and, outside preflight, runs stream advisors or the
    * port operation.
    */
   public static CombinedAcceptResult acceptCombined(Workspace workspace, int flags, SourceWorkspace optionalSourceWorkspace, 
      BaselineOrComponentEntry[] baselineOrGraphNodeHandles, IChangeSetHandle[] requestedEntries, WorkspaceOperationDescriptor operationDescriptor, 
      ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repositoryMonitor) throws TeamRepositoryException
   {
      final boolean preflight = (flags & 1) != 0;
      boolean reduceNWay = (flags & 0x20) != 0;

      final UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
      // The workspace time is registered as a dependency before its time is recorded as the state
      // before the operation.
      rtc.addWorkspaceTimeDependency(workspace);
      updateReport.setStateBefore(workspace.getTime());

      // change sets to close in the source workspace, by component
      final Map<ComponentHandle, List<ChangeSet>> perComponentChangeSetsToClose = optionalSourceWorkspace == null ? Collections.<ComponentHandle, List<ChangeSet>>emptyMap() : 
         ChangeSetUtils.organizeChangeSetsByComponent(optionalSourceWorkspace.changeSetsToClose);
      
      // figure out what components we must handle
      Set<UUID> baselineComponentIds = new HashSet<UUID>();

      // track components.
      ComponentHandle[] components = new ComponentHandle[baselineOrGraphNodeHandles.length];
      // storage for the comparison reports
      Map<ComponentHandle, LightWeightCompareReport> perComponentLocalVsBaseline = new TreeMap<ComponentHandle, LightWeightCompareReport>(ItemUtil.itemIdComparator);
      Map<ComponentHandle, LightWeightCompareReport> perComponentRemoteVsBaseline = new TreeMap<ComponentHandle, LightWeightCompareReport>(ItemUtil.itemIdComparator);

      // build the comparison reports, and set the components accordingly
      buildSyncReports(workspace, optionalSourceWorkspace, baselineOrGraphNodeHandles, rtc, baselineComponentIds, components, perComponentLocalVsBaseline, perComponentRemoteVsBaseline);

      // Collects the baseline components plus the component of every requested change set;
      // organizeEntriesByComponent then removes those present in the workspace.
      Set<UUID> unseenComponentIds = determineUnseenComponentIds(requestedEntries, baselineComponentIds, rtc);
      
      // get change sets grouped by component
      Map<ComponentHandle, List<IChangeSetHandle>> perComponentRequestedEntries = new TreeMap<ComponentHandle, List<IChangeSetHandle>>(ItemUtil.itemIdComparator);
      Map<ComponentHandle, List<IChangeSetHandle>> perComponentAllEntries = new TreeMap<ComponentHandle, List<IChangeSetHandle>>(ItemUtil.itemIdComparator);
      Map<ComponentHandle, List<ChangeSet>> perComponentAllowedActive = new TreeMap<ComponentHandle, List<ChangeSet>>(ItemUtil.itemIdComparator);
      Map<IComponentHandle, ComponentEntry> componentEntries = new TreeMap<IComponentHandle, ComponentEntry>(ItemUtil.itemIdComparator);
      organizeEntriesByComponent(workspace, requestedEntries, unseenComponentIds, 
         perComponentLocalVsBaseline, perComponentRemoteVsBaseline, 
         perComponentRequestedEntries, perComponentAllEntries, perComponentAllowedActive, componentEntries, rtc);
      
      // A one-element array lets the anonymous runnable read the operand deltas that are only set
      // later, before the process transaction runs it.
      final IScmDeltaSource[] operandDeltas = new IScmDeltaSource[1];

      // Any component still unseen has no entry in the workspace, and the first one is reported by
      // name.
      assertComponentsKnown(unseenComponentIds, rtc);
      
      final boolean useLca = rtc.service(IInternalScmService.class).isLcaEnabled();
      RepositoryRunnable doAccept = new RepositoryRunnable() {

         public Object run(IProgressMonitor monitor) throws TeamRepositoryException
         {
            Map<IComponentHandle, HistoryGraphNode> componentToSeedGraphNode = new TreeMap<IComponentHandle, HistoryGraphNode>(ItemUtil.itemIdComparator);
            Map<IComponentHandle, HistoryGraphNode> componentToCurrentGraphNode = new TreeMap<IComponentHandle, HistoryGraphNode>(ItemUtil.itemIdComparator);
            Map<IComponentHandle, BaselineOrComponentEntry> componentToBaseline = new TreeMap<IComponentHandle, BaselineOrComponentEntry>(ItemUtil.itemIdComparator);


            // The seed, current graph node and baseline maps are built only when baselines or eras
            // were given; otherwise every component takes the plain accept path.
            if( baselineOrGraphNodeHandles.length > 0 ) {
               // build seed maps
               buildMapsForReplace(workspace, components, baselineOrGraphNodeHandles, componentToSeedGraphNode, componentToCurrentGraphNode, componentToBaseline, rtc);
            }


            AcceptChangeSetsWithGapsOperation portOperation = null;
            for( ComponentEntry workspaceComponentEntry : componentEntries.values() ) {
               // Cancellation is checked before each component, so a cancel stops between
               // components.
               rtc.checkCancelled(repositoryMonitor);
               Component component = rtc.fetchLatest(workspaceComponentEntry.getComponent());
               List<ChangeSet> changeSetsToBeClosed = perComponentChangeSetsToClose.get(component);

               // record first read
		         rtc.addChangeHistoryTimeDependency(workspaceComponentEntry);

               if( changeSetsToBeClosed == null )
               {
                  changeSetsToBeClosed = Collections.emptyList();
               }
               
               BaselineOrComponentEntry baselineOrGraphNode = componentToBaseline.get(component);

               // No baseline or era for this component, so only its requested change sets are
               // accepted.
               if( baselineOrGraphNode == null )
               {
                  // no baseline or era for this component: plain accept of the requested change sets
                  List<IChangeSetHandle> entries = perComponentRequestedEntries.get(component);
                  try {
                     if( !entries.isEmpty() )
                     {
                        // No extra active change sets are allowed here; only those on the source
                        // workspace's close list may come in active.
                        ItemReportStore itemUpdateReports = acceptIntoComponentSilo(workspaceComponentEntry, entries, optionalSourceWorkspace, Collections.<ChangeSet>emptyList(), preflight, null, rtc, operationDescriptor);
                        itemUpdateReports.addToUpdateReport(updateReport);

                        ScmServiceInternal.updateAfterCommit(updateReport, workspaceComponentEntry, entries, preflight, rtc);
                     }
                  } catch( GapException ge ) {
                     // A gap is rethrown in preflight, for a stream, or when flag bit 0x2 is
                     // clear; otherwise the change sets are handed to a port operation.
                     if( preflight || workspace.isStream() || ((flags & 2) == 0) ) 
                     {
                        throw ge;
                     }
                     
                     if( portOperation == null )
                     {
                        // One port operation is created on the first gap and shared by all later
                        // components; it runs after the loop.
                        portOperation = new AcceptChangeSetsWithGapsOperation(rtc, (IWorkspaceHandle) workspace.getItemHandle(), operationDescriptor,
                           updateReport,
                           AcceptFlags.getCurrentPatchHandlingDirective(flags));
                     }
                     portOperation.portChangeSets(workspaceComponentEntry.getComponent(), entries, ge);
                  }
               } else {
                  // Deal with baseline or era at this target component.
                  LightWeightCompareReport localVsBaselineRpt = perComponentLocalVsBaseline.get(component);
                  Set<UUID> toBeClosedUUIDs = new HashSet<UUID>();
                  for( ChangeSet cs : changeSetsToBeClosed ) {
                     toBeClosedUUIDs.add(cs.getItemId());
                  }
                  HistoryGraphNode oldGN = componentToCurrentGraphNode.get(component);
                  
                  // Filter the entries to the additional requested change sets and the outgoing entries
                  Map<UUID, Change> existingActiveChanges = new HashMap<UUID, Change>();
                  // Builds the list to replay on the seed: outgoing closed change sets and
                  // requested ones in an order set by the operation, then active outgoing ones
                  // last; existingActiveChanges receives the changes of those actives.
                  List<IChangeSetHandle> entriesToApply =  determineChangeSetsToApply(localVsBaselineRpt,
                     perComponentRequestedEntries.get(component), toBeClosedUUIDs, existingActiveChanges, operationDescriptor, oldGN.getHashIdentifier(), rtc);

                  List<ChangeSet> changeSetsToApply = FetchUtil.fetchAllLatest(entriesToApply, rtc);
                  UpdateReport compareReport = ScmDtoFactory.eINSTANCE.createUpdateReport();

                  HistoryGraphNode seedGN = componentToSeedGraphNode.get(component);
                  ConfigurationHandle oldConfig = rtc.getConfigForComponentEntry(workspaceComponentEntry);
                  // A read-only transaction must already have a configuration for the entry;
                  // otherwise ScmAtomicityException is thrown.
                  if (rtc.isReadOnly() && oldConfig == null)
                  {
                     throw new ScmAtomicityException("Configuration is not expected to be null");
                  }

                  ConfigurationHandle basisConfig;
                  // A baseline seeds from the configuration at its graph node; an era seeds from
                  // the configuration built for the other component entry.
                  if( baselineOrGraphNode.getBaseline() != null )
                  {
                     basisConfig = getBasisConfiguration(seedGN, true, rtc);
                  } else {
                     basisConfig = HistoryGraphUtil.buildConfiguration(baselineOrGraphNode.getComponentEntry(), true, rtc);
                  }

                  Map<UUID,Conflict> conflictMap = ConflictUtils.createConflictMap(workspaceComponentEntry);

                  // augment table of item handles from history with items that differ between the configurations and conflicted items
                  Map<UUID, IVersionableHandle> itemHandleTable;
                  // The item table covers the items of the change sets to apply, the items that
                  // differ between basis and current configuration, and the conflicted items; the
                  // comparison also fills compareReport for the replacement below.
                  itemHandleTable = augmentItemHandleWithBasisInfo(component, rtc, changeSetsToApply,
                     compareReport, basisConfig, oldConfig, conflictMap);
                  
                  SelectionTable originalSelections = null;
                  if( reduceNWay )
                  {
                     // N-way reduction is refused when active outgoing change sets exist;
                     // otherwise the current selections of outgoing items are taken before the
                     // configuration is replaced.
                     if( !existingActiveChanges.isEmpty() )
                     {
                        throw new TeamRepositoryException( Messages.getString("AcceptImpl.9") );//$NON-NLS-1$
                     }
                     originalSelections = getSelectionsForOutgoing(rtc, oldConfig, localVsBaselineRpt);
                  }


                  // Outside preflight the configuration is replaced by the basis now, so the
                  // selections read below come from the new basis.
                  if( !preflight )
                  {
                     // set configuration to the new basis
                     replaceConfigurationWithNewBasis(oldConfig, basisConfig, baselineOrGraphNode.getBaseline() != null, compareReport, rtc);
                  }

                  ItemHistoryMap itemHistoryTable = ItemHistoryMap.createItemHistoryMap(itemHandleTable, useLca);
                  ItemReportStore itemReportStore = new ItemReportStore(component, itemHandleTable);

                  // Point states come from the basis selections, and setPointStates expects a
                  // selection for every item in the table.
                  setPointStates(itemHistoryTable, rtc.retrieveStateSelections(basisConfig, itemHandleTable.values(), null, 6));
                  // Change sets being closed go in as closed changes; other active change sets go
                  // in as active changes.
                  applyChanges(changeSetsToApply, itemHistoryTable, toBeClosedUUIDs);

                  {
                     // Anchors the histories starting at the seed node, with no items treated as
                     // inserted after incoming and with a fresh collector; in a real operation a
                     // gap throws IllegalStateException.
                     boolean gapDetected = detectGaps(null, seedGN.getHashIdentifier(), component, itemHandleTable, Collections.<UUID>emptySet(), itemHistoryTable, rtc, operationDescriptor, null);
                     if( gapDetected && !preflight )
                     {
                        throw new IllegalStateException();
                     }
                  }

                  // prepare new file handle information and item history information
                  IVersionablePropertyCache stateMap = StateUtils.createVersionableMapping();
                  fetchNewStates(rtc, itemHandleTable, itemHistoryTable, stateMap);
                  Map<UUID, IVersionableHandle> newParentHandles = new HashMap<UUID, IVersionableHandle>( stateMap.size() );
                  for( UUID stateId: stateMap.stateIds() ) {
                     UUID parentId = stateMap.getParent(stateId);
                     if( parentId != null )
                     {
                        if( !newParentHandles.containsKey(parentId) )
                        {
                           newParentHandles.put( parentId, (IVersionableHandle)IFolder.ITEM_TYPE.createItemHandle(parentId, null) );
                        }
                     }
                  }

                  // fetch local selections
                  SelectionTable currentStateSelections = new SelectionTable();
                  rtc.retrieveStateSelections(oldConfig, itemHandleTable.values(), currentStateSelections, 14);
                  rtc.retrieveStateSelections(oldConfig, newParentHandles.values(), currentStateSelections, 6);

                  // std state selection map
                  Map<UUID, ModifiedStateSelection> modifiedStateSelections = new HashMap<UUID, ModifiedStateSelection>(currentStateSelections.size());

                  if( !preflight )
                  {
                     // The working copy uses the combined operation kind, since this path always
                     // has a baseline or graph node.
                     workspaceComponentEntry = rtc.getWorkingCopy(workspaceComponentEntry, getOperationKind(operationDescriptor));
                     // add a merge change set that reduces n-way conflicts
                     if( reduceNWay && originalSelections != null )
                     {
                        // A merge change set is added when items have more than two end states; it
                        // joins both the histories and the replay list, so updateEra puts it into
                        // the new history.
                        ChangeSet nWayMerge = reduceNWayConflicts(workspaceComponentEntry, localVsBaselineRpt, originalSelections, itemHandleTable, itemHistoryTable, rtc);
                        if( nWayMerge != null )
                        {
                           applyChanges(Collections.singletonList(nWayMerge), itemHistoryTable, Collections.<UUID>emptySet());
                           changeSetsToApply.add(nWayMerge);
                        }
                     }
                  }

                  Set<UUID> groupConflictedItemIds = new HashSet<UUID>();

                  // Same item-by-item processing as the plain accept, with the active outgoing
                  // changes in place of the existing active change map and without a gap
                  // collector.
                  HistoryGraphUtil.processItemByItem(rtc, preflight, workspace, itemHandleTable, itemHistoryTable, itemReportStore,
                     currentStateSelections, conflictMap, existingActiveChanges, modifiedStateSelections, oldConfig, stateMap, component, groupConflictedItemIds, null);
                  List<IVersionableHandle> resolutions = conflictMap.isEmpty() ? Collections.<IVersionableHandle>emptyList() :
                     ConflictUtils.analyzeIncidentalConflictsForResolution(rtc, oldConfig, conflictMap, createEndStateMap(itemHistoryTable, itemReportStore, currentStateSelections, conflictMap),
                        stateMap, currentStateSelections, groupConflictedItemIds, component, modifiedStateSelections, itemReportStore);
                  FinalizeStateSelectionsOperation op;
                  
                  // Ensure write access to items in new group conflicts
                  Set<UUID> existingItems = new HashSet<UUID>( conflictMap.keySet() );
                  groupConflictedItemIds.removeAll(existingItems);
                  if( !groupConflictedItemIds.isEmpty() )
                  {
                     IVersionableHandle[] versionables = new IVersionableHandle[groupConflictedItemIds.size()];
                     int count = 0;
                     for( UUID uuid : groupConflictedItemIds )
                     {
                        versionables[count++] =  itemHandleTable.get( uuid );
                     }
                     try {
                        rtc.validateWriteAccess(component, versionables );
                     } catch( VersionablePermissionDeniedException e ) {
                        throw new ConflictsProhibitOperationException( NLS.bind( Messages.getString("AcceptImpl.8"), rtc.getLoggedInContributor().getUserId() ), e ); //$NON-NLS-1$
                     }
                  }

                  op = new FinalizeStateSelectionsOperation(rtc.fetchLatest(component), modifiedStateSelections, oldConfig, currentStateSelections, workspace, rtc );
                  IFinalizedStateSelections finalizedStateSelections = op.run(null);

                  // Reports and state summaries are filled in preflight too; only the writes that
                  // follow are skipped.
                  itemReportStore.addToUpdateReport(updateReport);

                  ScmServiceInternal.internalUpdateConfigurationStateSummaries(updateReport, workspaceComponentEntry, preflight, getOperationKind(operationDescriptor), rtc);

                  if( preflight )
                  {
                     continue;
                  }

                  // update the change history on top of the seed
                  String graphNode = updateEra(seedGN, changeSetsToApply, toBeClosedUUIDs, workspace, rtc);
                  IBaselineHandle basis = baselineOrGraphNode.getBasis(rtc);                  
                  WorkspaceUtils.replaceComponentEntry(workspaceComponentEntry, graphNode, (BaselineHandle) basis, false, rtc);

                  // update conflict table
                  ConflictUtils.updateConflicts(workspaceComponentEntry, itemReportStore, resolutions, rtc, getOperationKind(operationDescriptor));

                  applyConfigurationChanges(rtc, oldConfig, finalizedStateSelections);

                  // close the change sets in the source workspace
                  if( !preflight && !changeSetsToBeClosed.isEmpty() && optionalSourceWorkspace != null && !optionalSourceWorkspace.isRemote && optionalSourceWorkspace.workspace != null )
                  {

                     new CloseChangeSetsOperation(optionalSourceWorkspace.workspace, changeSetsToBeClosed,
                        rtc, true, true,
                        getOperationKind(operationDescriptor)).run(null);
                  }
               }  // end if-then-else - to baseline sync or not

            }
            if( !preflight ) {
               // For a stream, change history modification advisors run with the deltas computed
               // from the update report and the operand deltas; otherwise a pending port operation
               // runs.
               if( workspace.isStream() )
               {
                  IScmDeltaSource changeHistoryModificationDeltas = DeltaHelper.getChangeHistoryModificationDeltas(workspace, optionalSourceWorkspace == null ? null : optionalSourceWorkspace.workspace, updateReport, Collections.singleton("com.ibm.team.scm.server.deliver"), rtc, operandDeltas[0]);
                  ProcessUtils.runAdvisorsFor("com.ibm.team.scm.service.changehistory.modification", workspace, changeHistoryModificationDeltas, ProcessUtils.EMPTY_BLOCK, rtc); 
               } else if( portOperation != null ) {
                  portOperation.run(repositoryMonitor);
               }
            }
            return updateReport;
         }
      };
      
      // A stream outside preflight runs doAccept inside a deliver process transaction, with
      // actions chosen by whether change sets and baselines were given; the operand delta is
      // stored first so doAccept can pass it to the advisors.
      if( !preflight && workspace.isStream() ) {
         IWorkspaceHandle sourceWs = null;
         if( optionalSourceWorkspace != null )
            sourceWs = optionalSourceWorkspace.workspace;
         IBaselineHandle[] baselineHandles = AcceptImpl.getBaselines(baselineOrGraphNodeHandles);
         IScmDeltaSource operandDeltaSource = DeltaHelper.getChangeHistoryAddOperandDelta(createLegacyProcess(sourceWs, workspace, baselineHandles, requestedEntries, rtc), 
            workspace, sourceWs, perComponentRequestedEntries, components, baselineHandles, perComponentLocalVsBaseline, Collections.singleton("com.ibm.team.scm.server.deliver"),
            rtc);
         operandDeltas[0] = operandDeltaSource;

         String[] actions = ProcessUtils.computeDeliverActionPaths(requestedEntries.length > 0, baselineHandles.length > 0);
         WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride((AbstractScmService) rtc.getServiceCalled(), workspace, rtc.getServiceCalled().getAuthenticatedContributor(), false);
         IOperationReport report = runInProcessTransaction(workspace, null, "com.ibm.team.scm.server.deliver", actions, new String[0], operandDeltaSource, override, false, doAccept, rtc, repositoryMonitor);
         return new CombinedAcceptResult(updateReport, report);
      } else {
         // Other cases run the accept directly and return no operation report.
         doAccept.run(null);
         return new CombinedAcceptResult(updateReport, null);
      }
   }

   /**
    * Takes each item touched by an outgoing change set once and reads its current selection from
    * the old configuration, before that configuration is replaced.
    */
   private static SelectionTable getSelectionsForOutgoing(ScmTransactionContext rtc, ConfigurationHandle oldConfig, LightWeightCompareReport localVsBaselineRpt) throws TeamRepositoryException
   {
      List<ChangeSet> changeSets = FetchUtil.fetchAllLatest(localVsBaselineRpt.outgoingEntries(), rtc);
      Map<UUID, IVersionableHandle> items = new HashMap<UUID,IVersionableHandle>();
      for( ChangeSet changeSet : changeSets )
         for( Change change : changeSet.changes() )
            if( !items.containsKey(change.getItem().getItemId()))
               items.put( change.getItem().getItemId(), change.getItem() );
      SelectionTable table = new SelectionTable();
      rtc.retrieveStateSelections(oldConfig, items.values(), table, 2);
      return table;
   }

   /**
    * Builds a merge change set for items with more than two end states. For each outgoing change
    * whose after state is one of those end states and differs from the current selection, a change
    * from the current state to itself records that after state as merged; for example end states
    * {A, B, C}, current A and an outgoing change to B give A to A merging B. Returns null when
    * there is no such item.
    */
   private static ChangeSet reduceNWayConflicts(ComponentEntry entry, LightWeightCompareReport localVsBaselineRpt,
      SelectionTable currentStateSelections, 
      Map<UUID, IVersionableHandle> itemHandleTable, ItemHistoryMap itemHistoryTable, ScmTransactionContext rtc)
      throws TeamRepositoryException
   {
      Map<UUID,Set<UUID>> nWayConflicts = new HashMap<UUID,Set<UUID>>();

      for( UUID itemId : itemHandleTable.keySet() )
      {
         VItemHistory itemHistory = itemHistoryTable.get(itemId);
         List<IVState> endStates = itemHistory.endStates();
         // only items with more than two end states are n-way conflicts
         if( endStates.size() > 2 )
         {
            Set<UUID> conflicts = nWayConflicts.get(itemId);
            if( conflicts == null )
            {
               conflicts = new HashSet<UUID>();
               nWayConflicts.put(itemId, conflicts);
            }
            for( IVState state : endStates )
            {
               conflicts.add(state.getStateUUID());
            }
         }
      }
      if( nWayConflicts.isEmpty() )
      {
         return null;
      }
      
      Map<UUID,Change> newChanges = new HashMap<UUID,Change>();
      Map<UUID,IVersionableHandle> toFetch = new HashMap<UUID,IVersionableHandle>();

      List<ChangeSet> changeSets = FetchUtil.fetchAllLatest(localVsBaselineRpt.outgoingEntries(), rtc);
      for( ChangeSet changeSet : changeSets )
      {
         for( Change change : changeSet.changes() )
         {
            UUID itemId = change.item().getItemId();
            Set<UUID> conflictStates = nWayConflicts.get(itemId);
            if( conflictStates == null || conflictStates.isEmpty() )
            {
               continue;
            }

            UUID currentState = currentStateSelections.getState(itemId);
            UUID afterState;
            if( change.afterState() == null )
            {
               afterState = null;
            } else {
               afterState = change.afterState().getStateId();
            }

            // Each qualifying after state adds one merge state to the item's single merge change,
            // which is created on the first qualifying change.
            if( !equalStates(afterState, currentState) && conflictStates.contains(afterState) ) {
               Change merge = newChanges.get(itemId);
               if( merge == null )
               {
                  merge = ScmFactory.eINSTANCE.createChange();
                  merge.setItem(change.item());
                  merge.setKind(2);
                  merge.setBefore(currentState);
                  merge.setAfter(currentState);
                  newChanges.put(itemId, merge);
                  // States are keyed by state id, so the current and merged states are each
                  // fetched once across all changes.
                  toFetch.put(currentState, (IVersionableHandle) change.item().getItemType().createItemHandle(change.item().getItemId(), currentState));
               }
               MergeState mergeState = ScmFactory.eINSTANCE.createMergeState();
               mergeState.setState(afterState);
               mergeState.setKind(2);
               if( afterState != null )
               {
                  toFetch.put(afterState, (IVersionableHandle) change.item().getItemType().createItemHandle(change.item().getItemId(), afterState));
               }
               merge.getMerges().add(mergeState);
            }
         }
      }
      
      final StateMap stateCache = new StateMap();
      // The calculator below reads parents, names and objects from this cache, so every state it
      // is asked about must be in toFetch.
      StateUtils.fetchStatesAcrossTypes(toFetch.values(), rtc, stateCache);
      
      ChangeKindCalculator ckc = new ChangeKindCalculator()
      {
         @Override
         protected UUID getParent(UUID stateId){
            return stateCache.getParent(stateId);
         }
         @Override
         protected String getName(UUID stateId) {
            return  stateCache.getName(stateId);
         }
         @Override
         protected EObject getEObject(UUID stateId) {
            return (EObject) stateCache.get(stateId);
         }
      };
      
      for( Map.Entry<UUID,Change> changeEntry : newChanges.entrySet() )
      {
         Change change = changeEntry.getValue();
         // The kinds set when the changes were built are replaced with kinds computed from the
         // fetched before and after states, and each merge state's kind is computed against the
         // after state.
         change.setKind(ckc.calculateChangeKind(change.item(), change.getBefore(), change.getAfter()));
         for( Object o : change.getMerges() )
         {
            MergeState state = (MergeState)o;
            state.setKind(ckc.calculateChangeKind(change.item(), state.getState(), change.getAfter()));
         }
      }

      ChangeSet newChangeSet = ChangeSetUtils.createNewChangeSet(rtc, entry.getComponent());
      newChangeSet.setComment(Messages.getString("AcceptImpl.10"));//$NON-NLS-1$
      newChangeSet.changes().addAll(newChanges.values());
      HistoryGraphNode currentNode = rtc.fetchHistoryGraphNode(entry.getHistoryGraphNode());
      // The graph node is created on the entry's current node, and the entry points at it only
      // long enough to record the historic entry; it is then set back, and the caller replays the
      // change set through updateEra.
      HistoryGraphNode newNode = rtc.createGraphNode(newChangeSet, currentNode);
      entry.setHistoryGraphNode(newNode.getHashIdentifier());
      rtc.createHistoricBasisEntry(entry, HistoricEntry.OperationKind.CREATE_CHANGE_SET);
      entry.setHistoryGraphNode(currentNode.getHashIdentifier());
      return newChangeSet;
   }
   

   /**
    * True when both states are null or both are equal; a null against a non-null state is unequal.
    */
   private static boolean equalStates(UUID afterState, UUID currentState)
   {
      if( afterState == null )
      {
         if( afterState == currentState)
         {
            return true;
         }
         return false;
      }
      if( currentState != null )
      {
         return afterState.equals(currentState);
      }

      return false;
   }

   /**
    * Runs block inside a server advisable operation on the fetched target item, with the given
    * actions and process override; a second process area and its actions are added only when
    * newArea is non-null.
    */
   protected static IOperationReport runInProcessTransaction(IItemHandle targetHandle, IProcessArea newArea, String operationId, final String[] actions, String[] targetActions, Object operationData, ProcessOverride override, boolean readOnly, RepositoryRunnable block, ScmTransactionContext rtc, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException
   {
      IProcessServerService processService = rtc.getServiceCalled().getService( IProcessServerService.class );
      IRepositoryItemService itemService = rtc.getServiceCalled().getService(IRepositoryItemService.class);
      IContributorHandle authenticatedContributor = rtc.getServiceCalled().getAuthenticatedContributor();
      IItem target = itemService.fetchItem(targetHandle, IRepositoryItemService.COMPLETE);
      RunnableAdvisableOperation operation = new ServerAdvisableOperation(rtc.getServiceCalled(), processService, itemService, rtc.getServiceCalled().getService(IScmQueryService.class), authenticatedContributor, operationId, operationData, target);
      operation.setBlock( block );
      operation.setAction(actions);
      operation.setProcessOverride( override );
      
      if( newArea != null )
      {
         operation.setSecondaryProcessAreas(new IProcessArea[] { newArea });
         operation.setSecondaryActionPaths(targetActions);
      }
      return operation.processExec();
   }

   /**
    * Builds the deliver operand data that feeds the operand delta for process advisors; the source
    * workspace is fetched only when one is given.
    */
   private static LegacyDeliverOperationData createLegacyProcess(IWorkspaceHandle source, IWorkspaceHandle target, IBaselineHandle[] baselineHandles, IChangeSetHandle[] outgoingChangeSetHandles, ScmTransactionContext rtc) throws TeamRepositoryException
   {
      IProcessServerService processService = rtc.getServiceCalled().getService( IProcessServerService.class );
      IRepositoryItemService itemService = rtc.getServiceCalled().getRepositoryItemServiceForScm();
      IContributorHandle authenticatedContributor = rtc.getServiceCalled().getAuthenticatedContributor();
      ServerProcessProxy proxy = new ServerProcessProxy(itemService.getRepositoryRoot().getItemId(), 
         rtc.getServiceCalled(), processService, itemService, rtc.getServiceCalled().getService(IScmQueryService.class), authenticatedContributor);
      return new LegacyDeliverOperationData(proxy, source == null ? null : (IWorkspace) rtc.fetchLatest(source), (IWorkspace)rtc.fetchLatest(target), baselineHandles, outgoingChangeSetHandles);
   }

   /**
    * Overwrites config with seedConfig and records matching additions, deletions and modifications
    * from compareReport. Items with no new state are deleted unless locked in config, where a
    * stateless selection keeps the lock; items with a new state are additions when they had no
    * previous state and updates otherwise. Locked items not in the report are re-added as
    * additions or updates by whether their state is null.
    */
   private static void replaceConfigurationWithNewBasis(ConfigurationHandle config, ConfigurationHandle seedConfig, 
      boolean mayFormBasis, UpdateReport compareReport, ScmTransactionContext rtc) throws TeamRepositoryException
      {
      List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(compareReport.getUpdates().size());
      List<StateSelection> deletions = new ArrayList<StateSelection>();
      final List<StateSelection> additions = new ArrayList<StateSelection>();
      final List<StateSelection> updates = new ArrayList<StateSelection>();
      // intersect with existing selections to find out which might have been locked.
      Map<UUID,StateSelection> lockedSelections = rtc.retrieveStateSelectionsForLockedItems(config);
      for( IItemUpdateReport r : compareReport.getUpdates() )
      {
         IVersionableHandle item = r.item();
         UUID itemId = item.getItemId();
         if( r.getNewCurrentState() != null )
         {
            toFetch.add(r.getNewCurrentState());
         } else {
            // Removing from lockedSelections as items are handled leaves only the locked items
            // untouched by the report for the final loop.
            StateSelection ss = lockedSelections.remove(itemId);
            StateSelection sel = ScmFactory.eINSTANCE.createStateSelection();
            sel.setItem(item);
            if( ss == null )
            {
               deletions.add( sel );
            } else {
               // keep the lock on the removed item
               sel.setLockedBy(ss.getLockedBy());
               updates.add(sel);
            }
         }
      }
      
      // fetch the selections for the non-deletes
      Map<UUID, StateSelection> sels = rtc.retrieveStateSelections(config, toFetch, null, 2);
      // Dropped so the list can be collected before the larger steps that follow.
      toFetch = null; // memory mgmt
      for( IItemUpdateReport r : compareReport.getUpdates() )
      {
         if( r.getNewCurrentState() != null )
         {
            UUID itemId = r.getNewCurrentState().getItemId();

            StateSelection sel = sels.get(itemId);
            lockedSelections.remove(itemId);

            if( r.getPreviousState() == null )
            {
               additions.add(sel);
            } else {
               updates.add(sel);
            }
         }
      }

      for( StateSelection sel : lockedSelections.values() )
      {
         if( sel.getState() == null )
            additions.add(sel);
         else 
            updates.add(sel);
      }

      // The configuration is overwritten only after all selections have been read from it, since
      // the lookups above need its old contents.
      rtc.overwriteConfiguration(config, seedConfig, true);

      rtc.addConfigurationChanges(config, new IFinalizedStateSelections() {
         public Collection<StateSelection> getAdditions() {
            return additions;
         }
         public Collection<StateSelection> getDeletions() {
            return deletions;
         }
         public Collection<StateSelection> getModifications() {
            return updates;
         }
      });
   }

   /**
    * Compares the seed and old configurations into compareReport, then builds the item table from
    * the change sets to apply, adding report items and conflicted items only when their id is not
    * already present.
    */
   private static Map<UUID, IVersionableHandle> augmentItemHandleWithBasisInfo(Component component,
      ScmTransactionContext rtc, List<ChangeSet> changeSetsToApply,
      UpdateReport compareReport, ConfigurationHandle seedConfig,
      ConfigurationHandle oldConfig, Map<UUID,Conflict> conflictMap) throws TeamRepositoryException
   {
      ConfigurationUtils.compareChangeHistoryConfigurations(component, seedConfig, oldConfig, compareReport, rtc);
      
      Map<UUID, IVersionableHandle> itemHandleTable = ConfigUtil.affectedItemsMap(changeSetsToApply);
      for( IItemUpdateReport iur : compareReport.getUpdates() ) {
         IVersionableHandle item = iur.item();
         UUID itemId = item.getItemId();
         if( !itemHandleTable.containsKey(itemId) )
         {
            itemHandleTable.put(itemId, item);
         }
      }
      for( Conflict c : conflictMap.values() ) {
         IVersionableHandle item = c.getVersionable();
         UUID itemId = item.getItemId();
         if( !itemHandleTable.containsKey(itemId) ) {
           itemHandleTable.put(itemId, item);
         }
      }
      return itemHandleTable;
   }

   /**
    * Determines which change sets to apply on top of the seed: the outgoing change sets and the additional
    * requested change sets, with the active outgoing change sets placed last.
    * @param localVsBaselineRpt
    * @param requestedEntries
    * @param toBeClosed ids of the active change sets that are closed by this operation
    * @param existingActiveChanges receives a mapping from item id to change of the active outgoing change sets
    * @param rtc
    * @return the change sets to apply
    * @throws TeamRepositoryException
    */
   protected static List<IChangeSetHandle> determineChangeSetsToApply(LightWeightCompareReport localVsBaselineRpt, List<IChangeSetHandle> requestedEntries,
      Set<UUID> toBeClosed, Map<UUID, Change> existingActiveChanges, WorkspaceOperationDescriptor op, String historyGraphNode, ScmTransactionContext rtc) throws TeamRepositoryException {
      if( localVsBaselineRpt == null || requestedEntries == null || rtc == null )
      {
         throw new IllegalArgumentException();
      }
      
      Map<UUID,IChangeSetHandle> entryMap = new HashMap<UUID,IChangeSetHandle>();
      for( IChangeSetHandle e : requestedEntries )
      {
         entryMap.put(e.getItemId(), e);
      }
      // An outgoing handle replaces a requested handle with the same id in entryMap.
      for( IChangeSetHandle e : localVsBaselineRpt.outgoingEntries() )
      {
         entryMap.put(e.getItemId(), e);
      }

      Set<UUID> encountered = new HashSet<UUID>();
      List<ChangeSet> activeChangeSets = new ArrayList<ChangeSet>(); 
      List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>();


      List<ChangeSet> outgoing = FetchUtil.fetchAllLatest(localVsBaselineRpt.outgoingEntries(), rtc);
      List<ChangeSet> additionalRequestedChangeSets = FetchUtil.fetchAllLatest(requestedEntries, rtc);
      
      for( IChangeSetHandle cs : localVsBaselineRpt.incomingEntries() )
      {
         encountered.add(cs.getItemId());
      }

      if( op instanceof HarmonizeHistoryOperationDescriptor )
      {
         // requested change sets go before the outgoing ones, without a duplicate check
         determineRequested(toBeClosed, entryMap, encountered, result, additionalRequestedChangeSets);
         determineOutgoing(existingActiveChanges, entryMap, encountered, activeChangeSets, result, outgoing);
      } else {
         checkForDuplicatesInHistory(historyGraphNode, additionalRequestedChangeSets, op, rtc);
         determineOutgoing(existingActiveChanges, entryMap, encountered, activeChangeSets, result, outgoing);
         determineRequested(toBeClosed, entryMap, encountered, result, additionalRequestedChangeSets);
      }
      for( ChangeSet cs : activeChangeSets ) {
         result.add(entryMap.get(cs.getItemId()));
      }
      return result;
   }

   /**
    * Appends each requested change set not yet encountered and marks it; an active one not being
    * closed throws instead.
    */
   private static void determineRequested(Set<UUID> toBeClosed,
      Map<UUID, IChangeSetHandle> entryMap, Set<UUID> encountered,
      List<IChangeSetHandle> result, List<ChangeSet> additionalRequestedChangeSets)
      throws TeamRepositoryException
   {
      for( ChangeSet cs : additionalRequestedChangeSets ) {
         if( !encountered.contains(cs.getItemId()) )
         {
            if( cs.isActive() && !toBeClosed.contains(cs.getItemId()) )
            {
               throw ChangeSetUtils.ACTIVE_CHANGE_SETS.createException( Messages.getString("AcceptImpl.5"), cs );//$NON-NLS-1$
            }
            result.add(entryMap.get(cs.getItemId()));
            encountered.add(cs.getItemId());
         }
      }
   }

   /* active outgoing change sets are deferred to the caller */
   private static void determineOutgoing(Map<UUID, Change> existingActiveChanges,
      Map<UUID, IChangeSetHandle> entryMap, Set<UUID> encountered,
      List<ChangeSet> activeChangeSets, List<IChangeSetHandle> result, List<ChangeSet> outgoing)
   {
      for( ChangeSet cs : outgoing ) {
         if( !encountered.contains(cs.getItemId()) )
         {
            if( cs.isActive() )
            {
               activeChangeSets.add(cs);
               for( Change c : cs.getChanges() )
               {
                  existingActiveChanges.put(c.getItem().getItemId(), c);
               }
            } else {
               encountered.add(cs.getItemId());
               result.add(entryMap.get(cs.getItemId()));
            }
         }
      }
   }

   /**
    * Chains each change set onto predecessor in list order: an active change set being closed is
    * added through a plain handle built from its id, any other through the change set itself.
    * Returns the hash of the last node, or of predecessor itself when the list is empty.
    */
   protected static String updateEra(HistoryGraphNode predecessor, List<ChangeSet> toApply, Set<UUID> toBeClosed, Workspace workspace, ScmTransactionContext rtc) throws TeamRepositoryException
   {
      if( rtc == null || toApply == null || predecessor == null )
      {
         throw new IllegalArgumentException();
      }
      for( ChangeSet cs : toApply )
      {
         if( cs.isActive() && toBeClosed.contains(cs.getItemId()) )
         {
            IChangeSetHandle csh = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(cs.getItemId(), null);
            predecessor = rtc.createGraphNodeFromStateHandle(csh, predecessor);
         } else {
            predecessor = rtc.createGraphNode(cs, predecessor);
         }
      }
      return predecessor.getHashIdentifier();
   }

   protected static void applyConfigurationChanges(ScmTransactionContext rtc, ConfigurationHandle newConfig, IFinalizedStateSelections finalizedStateSelections) throws TeamRepositoryException {
      rtc.addConfigurationChanges( newConfig, finalizedStateSelections );
   }

   /**
    * Apply changes to their relevant histories, treating the change sets to be closed as closed.
    */
   protected static void applyChanges(List<ChangeSet> changeSets, Map<UUID,VItemHistory> itemHistoryTable, Set<UUID> toBeClosed)
   {
      for( ChangeSet cs : changeSets )
      {
         for( Iterator i = cs.changes().iterator(); i.hasNext(); )
         {
            Change change = (Change)i.next();
            UUID itemId = change.getItem().getItemId();
            VItemHistory suffix = itemHistoryTable.get(itemId);
            IVChange ch;
            ch = ScmServiceInternal.convertChange(cs, change);
            if( cs.isActive() && !toBeClosed.contains(cs.getItemId()) )
            {
               suffix.appendActiveChange(ch);
            } else {
               suffix.appendChange(ch);
            }
         }
      }
   }

   /**
    * Sets each history's point state to the state selected for its item, which may be null; every
    * item in the table must have a selection.
    */
   protected static void setPointStates( Map<UUID,VItemHistory> itemHistoryTable, Map<UUID, StateSelection> basisSelections )
   {
      for( Map.Entry<UUID,VItemHistory> e : itemHistoryTable.entrySet() )
      {
         UUID itemId = e.getKey();
         VItemHistory suffix = e.getValue();
         StateSelection ss = basisSelections.get(itemId);
         suffix.setPointState(new UUState(ss.getState()));
      }
   }

   /**
    * Builds the configuration for the basis graph node.
    * @param basisGN graph node where the basis is formed
    * @param knownToBeSane the caller has already been through the basis node and established its sanity
    * @param rtc
    * @return the basis configuration
    * @throws TeamRepositoryException
    */
   protected static ConfigurationHandle getBasisConfiguration(HistoryGraphNode basisGN, boolean knownToBeSane, ScmTransactionContext rtc) throws TeamRepositoryException {
      return HistoryGraphUtil.buildConfiguration(false, basisGN.getHashIdentifier(), knownToBeSane, rtc );
   }

   /**
    * Reports the first unseen component by name; which one depends on HashSet order when several
    * remain.
    */
   protected static void assertComponentsKnown(Set<UUID> unseenComponentIds, ScmTransactionContext rtc) throws TeamRepositoryException
   {
      if( !unseenComponentIds.isEmpty())
      {
         UUID componentId = unseenComponentIds.iterator().next();
         throw new TeamRepositoryException(
            NLS.bind(Messages.getString("AcceptImpl.6"),//$NON-NLS-1$
               ComponentUtils.nameTag((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentId, null), rtc)));
      }
   }


   /**
    * Fetches the requested change sets in batches of SAMPLE_SIZE and adds their component ids to
    * the baseline component ids; for example 5000 handles are fetched as 2048, 2048 and 904.
    */
   protected static Set<UUID> determineUnseenComponentIds(IChangeSetHandle[] requestedEntries, Set<UUID> baselineComponentIds, ScmTransactionContext rtc) throws TeamRepositoryException
   {
      List<IChangeSetHandle> toFetch = new ArrayList<IChangeSetHandle>(requestedEntries.length);
      // determine set of components initially
      Set<UUID> unseenComponentIds = new HashSet<UUID>(baselineComponentIds);
      for( int i = 0; i < requestedEntries.length; i++ )
      {
         toFetch.add(requestedEntries[i]);
      }
      int left = toFetch.size();
      int i = 0;
      while( left > 0 )
      {
         int from = i*SAMPLE_SIZE;
         int size = Math.min(SAMPLE_SIZE, left);
         List<ChangeSet> cs = rtc.fetchLatest( toFetch.subList(from, from + size) );
         for( ChangeSet changeSet : cs )
         {
           unseenComponentIds.add(changeSet.getComponent().getItemId());
         }
         left -= size;
         i++;
      }
      return unseenComponentIds;
   }

   /**
    * Processes each baseline or era in array order, so components[i] matches baselinesOrEras[i]; a
    * component seen twice throws wrapped IllegalArgumentException.
    */
   protected static void buildSyncReports(Workspace workspace, SourceWorkspace optionalSourceWorkspace, BaselineOrComponentEntry[] baselinesOrEras, ScmTransactionContext rtc, Set<UUID> baselineComponentIds, ComponentHandle[] components, Map<ComponentHandle, LightWeightCompareReport> perComponentLocalVsBaseline,
      Map<ComponentHandle, LightWeightCompareReport> perComponentRemoteVsBaseline) throws TeamRepositoryException
   {
      for( int i = 0; i < baselinesOrEras.length; i++ )
      {
         BaselineOrComponentEntry entry = baselinesOrEras[i];
         // detect component and blow up if already seen
         ComponentHandle component = (ComponentHandle) entry.getComponent(rtc);
         if( !baselineComponentIds.add(component.getItemId()) )
         {
            throw new TeamRepositoryException( new IllegalArgumentException( "Only one baseline or era per component may be specified") );
         }
         components[i] = component;

         perComponentLocalVsBaseline.put(component, WorkspaceUtils.compareToBaselineOrEraAsEntries(workspace, entry, rtc));
         // The source-versus-basis report is built only for a local source workspace, so a remote
         // source leaves perComponentRemoteVsBaseline without an entry for this component.
         if( optionalSourceWorkspace != null && !optionalSourceWorkspace.isRemote )
         {
            perComponentRemoteVsBaseline.put(component, WorkspaceUtils.compareToBaselineOrEraAsEntries(optionalSourceWorkspace.workspace, entry, rtc));
         }
      }
   }


   /**
    * Determine associated component entries, and group work accordingly.
    * @throws TeamRepositoryException
    */
   protected static void organizeEntriesByComponent(IWorkspaceHandle workspace,
      IChangeSetHandle[] requestedEntries, Set<UUID> unseenComponentIds, 
      Map<ComponentHandle, LightWeightCompareReport> perComponentLocalVsBaseline,
      Map<ComponentHandle, LightWeightCompareReport> perComponentRemoteVsBaseline,
      Map<ComponentHandle, List<IChangeSetHandle>> perComponentRequestedEntries,
      Map<ComponentHandle, List<IChangeSetHandle>> perComponentAllEntries,
      Map<ComponentHandle, List<ChangeSet>> perComponentAllowedActive,
      Map<IComponentHandle, ComponentEntry> componentEntries, ScmTransactionContext rtc)
   throws TeamRepositoryException {
      Set<UUID> requestedIds = new HashSet<UUID>();
      for( IChangeSetHandle csh : requestedEntries )
      {
         requestedIds.add(csh.getItemId());
      }
      
      List<IComponentHandle> components = new ArrayList<IComponentHandle>(unseenComponentIds.size());
      for( UUID id : unseenComponentIds )
      {
         components.add( (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(id, null) );
      }
         
      Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspace, components, rtc);

      for( Iterator iter = entries.iterator(); iter.hasNext(); )
      {
         // remove seen components and collect the requested and outgoing change sets per component
         ComponentEntry workspaceComponentEntry = (ComponentEntry) iter.next();
         ComponentHandle component = (ComponentHandle) workspaceComponentEntry.getComponent();

         unseenComponentIds.remove(component.getItemId());
         componentEntries.put(component, workspaceComponentEntry);

         perComponentRequestedEntries.put(component, new ArrayList<IChangeSetHandle>());
         // Every requested change set is fetched again for each component entry to find the ones
         // belonging to this component.
         for( int i = 0; i < requestedEntries.length; i++ )
         {
            ComponentHandle entryComponent = null;
            ChangeSet changeSet = rtc.fetchLatest( requestedEntries[i] );
            entryComponent = (ComponentHandle) changeSet.getComponent();
            if( entryComponent.sameItemId(component) )
            {
               List<IChangeSetHandle> l = perComponentRequestedEntries.get(component);
               l.add( requestedEntries[i] );
               perComponentRequestedEntries.put(component, l);
            }
         }

         LightWeightCompareReport localVsBaseline = perComponentLocalVsBaseline.get(component);
         perComponentAllEntries.put(component, new ArrayList<IChangeSetHandle>() );
         perComponentAllowedActive.put(component, new ArrayList<ChangeSet>() );
         // Without a baseline or era the full entry list is just the requested change sets of the
         // component.
         if( localVsBaseline == null )
         {
            perComponentAllEntries.put(component, perComponentRequestedEntries.get(component));
         } else {
            LightWeightCompareReport remoteVsBaseline = perComponentRemoteVsBaseline.get(component);
            if( remoteVsBaseline != null )
            {
               for( IChangeSetHandle changeSet : remoteVsBaseline.outgoingEntries() )
               {
                  // A source outgoing change set is kept when the local side also has it outgoing
                  // or it was requested.
                  if( HistoryGraphUtil.changeSetInEntryList(changeSet, localVsBaseline.outgoingEntries() ) || requestedIds.contains(changeSet.getItemId()))
                  {
                     List<IChangeSetHandle> l = perComponentAllEntries.get(component);
                     l.add(changeSet);
                     perComponentAllEntries.put(component, l);
                  }
               }
            }
            // add copies of the local outgoing change sets that the remote side lacks
            for( IChangeSetHandle changeSet : localVsBaseline.outgoingEntries() )
            {
               // Local outgoing change sets missing from the source's outgoing list are added as
               // EMF copies; every local outgoing change set is fetched into the allowed active
               // list, whether or not it was copied.
               if( remoteVsBaseline == null || !HistoryGraphUtil.changeSetInEntryList(changeSet, remoteVsBaseline.outgoingEntries()) )
               {
                  List<IChangeSetHandle> l = perComponentAllEntries.get(component);
                  perComponentAllEntries.get(component).add((IChangeSetHandle) EcoreUtil.copy((EObject) changeSet));
                  perComponentAllEntries.put(component, l);
               }
               List<ChangeSet> l = perComponentAllowedActive.get(component);
               l.add(rtc.fetchLatest(changeSet));
               perComponentAllowedActive.put(component, l );
            }
         }
      }
   }

   /**
    * Incoming entries of the report come first, then the requested ones; duplicates between the
    * two are not removed.
    */
   protected static  List<IChangeSetHandle> incomingEntriesForCombined(List<IChangeSetHandle> requestedEntries,
      LightWeightCompareReport lightWeightCompareReport) throws TeamRepositoryException {
      List<IChangeSetHandle> incomingEntries = new ArrayList<IChangeSetHandle>();
      if( lightWeightCompareReport != null )
      {
         incomingEntries.addAll(lightWeightCompareReport.incomingEntries());
      }
      if( requestedEntries != null )
      {
         incomingEntries.addAll(requestedEntries);
      }
      return incomingEntries;
   }

   /**
    * Prepends the changes of the given change set to the history suffixes of the affected items.
    * @param cs the change set whose changes are prepended
    * @param result the item histories
    * @param rtc
    * @throws TeamRepositoryException
    */
   protected static void prependEraToHistorySuffixForAccept(IChangeSet cs, ItemHistoryMap result, ScmTransactionContext rtc) throws TeamRepositoryException {
      @SuppressWarnings("unchecked")
      List<Change> changes = cs.changes();
      for(Iterator it = changes.iterator(); it.hasNext(); ) {
         Change change = (Change)it.next();
         UUID itemId = change.getItem().getItemId();
         IVChange convertChange = ScmServiceInternal.convertChange(null, change);
         VItemHistory suffixHistory = result.get(itemId);
         suffixHistory.prependChange(convertChange);
      }
   }

   /**
    * Wraps each baseline in array order, so result[i] matches baselines[i].
    */
   public static BaselineOrComponentEntry[] createBaselineOrGraphNodes(Baseline[] baselines)
   {
      BaselineOrComponentEntry[] result = new BaselineOrComponentEntry[baselines.length];
      int i = 0;
      for( Baseline b : baselines )
      {
         result[i++] = new BaselineOrComponentEntry(b);
      }
      return result;
   }

   /**
    * Skips component-entry seeds, so the result can be shorter than eras.
    */
   public static IBaselineHandle[] getBaselines(BaselineOrComponentEntry[] eras)
   {
      List<IBaselineHandle> bh = new ArrayList<IBaselineHandle>();
      for( BaselineOrComponentEntry bogn : eras )
      {
         if( bogn.getBaseline() != null )
         {
            bh.add(bogn.getBaseline());
         }
      }
      return bh.toArray(new IBaselineHandle[bh.size()]);
   }

   /**
    * components and baselineOrGraphNodes are parallel arrays by index. Throws if any component has
    * no entry in the workspace; otherwise records, per component, the seed graph node, the seed
    * itself and the entry's current graph node.
    */
   private static void buildMapsForReplace(IWorkspaceHandle workspace,
      IComponentHandle[] components,
      BaselineOrComponentEntry[] baselineOrGraphNodes, 
      Map<IComponentHandle,HistoryGraphNode> componentToParallelSeedGraphNode, 
      Map<IComponentHandle,HistoryGraphNode> componentToCurrentGraphNode,
      Map<IComponentHandle,BaselineOrComponentEntry> componentToBaseline, ScmTransactionContext rtc) throws TeamRepositoryException
   {
      Collection<ComponentEntry> wce = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspace, Arrays.asList(components), rtc);
      Map<UUID, ComponentEntry> componentMap = new HashMap<UUID, ComponentEntry>();
      Map<UUID,IComponentHandle> componentsMissing = new HashMap<UUID,IComponentHandle>();
      for( IComponentHandle c : components )
      {
         componentsMissing.put(c.getItemId(), c);
      }
      for( ComponentEntry ce : wce )
      {
         componentMap.put(ce.getComponent().getItemId(), ce);
         componentsMissing.remove( ce.getComponent().getItemId() );
      }
      if( !(componentsMissing.isEmpty()) )
      {
         ComponentUtils.throwNotInWorkspaceException(componentsMissing.values().iterator().next(), rtc);
      }
      componentsMissing = null; // memory management
      for( int i = 0; i < components.length; i++ )
      {
         BaselineOrComponentEntry bogn = baselineOrGraphNodes[i];
         HistoryGraphNode gn = rtc.fetchHistoryGraphNode(bogn.getGraphNode(rtc));
         componentToParallelSeedGraphNode.put(components[i], gn);
         componentToBaseline.put(components[i], bogn);
         ComponentEntry ce = componentMap.get(components[i].getItemId());
         componentToCurrentGraphNode.put(components[i], rtc.fetchHistoryGraphNode(ce.getHistoryGraphNode()));
      }
   }

   /**
    * Gives each item with a current selection its expected end states: the reported selected state
    * if the item is in the reports, else the conflict's selected contributor state plus the
    * incidental proposal, else the selected state. An item is marked merged when it has a history,
    * a conflict and a report, and its history is not ambiguous. Incidental conflicts on items
    * without a selection get their two states afterwards.
    */
   public static EndStateMapping createEndStateMap(ItemHistoryMap itemHistories, ItemReportStore itemReportPieces,
      SelectionTable currentStateSelections, Map<UUID, Conflict> existingConflicts) {
     EndStateMapping result = new EndStateMapping();
      for( Map.Entry<UUID,StateSelection> e : currentStateSelections.entrySet() ) {
         UUID itemId = e.getKey();
         Set<UUID> endStates = new HashSet<UUID>(2);
         Conflict c = existingConflicts.get(itemId);
         VItemHistory h = itemHistories.get(itemId);
         if( itemReportPieces.containsKey(itemId) )
         {
            endStates.add(itemReportPieces.getSelectedCurrent(itemId));
         } else if( c != null ) {
            endStates.add(c.getSelectedContributorStateId() );
            if( c.isIncidental() )
            {
               endStates.add(ConflictUtils.getProposedStateForIncidental(c) );
            }
         } else {
            endStates.add(e.getValue().getState());
            
         }
         if( h != null && c != null && itemReportPieces.containsKey( itemId ) && !h.isAmbiguous() )
         {
            result.setMerged(itemId);
         }
         result.put( itemId, endStates );
      }
      
      for( Conflict c : existingConflicts.values() ) {
         UUID itemId = c.getVersionable().getItemId();
         if( c.isIncidental() )
         {
            if( !result.containsKey(itemId) ) {
               Set<UUID> endStates = new HashSet<UUID>(2);
               endStates.add(c.getSelectedContributorStateId() );
               endStates.add(ConflictUtils.getProposedStateForIncidental(c) );
               result.put( itemId, endStates );
            }
         }
      }
      return result;
   }
   
   /**
    * Previews applying a patch's versionable changes to a component entry: builds histories with
    * the patch id as change set, computes selections as a preflight, and runs incidental conflict
    * analysis when conflicts exist. The returned store is filled while the entry and configuration
    * are not written.
    */
   public static ItemReportStore prepareUpdateReportStoreForPatch(UUID patchId,
      ComponentEntry entry, IVersionableChangeInput[] versionableStateChanges, WorkspaceOperationDescriptor operation, GapUtil.GapInfoCollector collector, ScmTransactionContext rtc) throws TeamRepositoryException
   {
      ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(entry);

      IComponentHandle componentHandle = entry.getComponent();
      IWorkspaceHandle workspaceHandle = entry.getWorkspace();

      List<Conflict> conflicts = entry.getConflicts();

      // Left empty, so conflicted items get proposed states with no active change, and no active
      // changes take part in the item-by-item processing.
      Map<UUID,Change> activeChangeMap = new HashMap<UUID,Change>();

      // compute item handle table
      Map<UUID, IVersionableHandle> affectedItemHandles = new HashMap<UUID, IVersionableHandle>();
      for( IVersionableChangeInput vsc : versionableStateChanges ) {
         affectedItemHandles.put(vsc.getVersionable().getItemId(), vsc.getVersionable());
      }

      // change histories for the items involved
      ItemHistoryMap itemHistories = computeItemHistorySuffixesForPatch(patchId, entry, affectedItemHandles, versionableStateChanges, conflicts, activeChangeMap, rtc, operation, collector);

      // set up the return data
      ItemReportStore itemUpdateReportPieces = new ItemReportStore(componentHandle, affectedItemHandles);

      
      // new state map
      IVersionablePropertyCache stateMap = StateUtils.createVersionableMapping( (int)(itemHistories.size() / 0.75) );
      fetchNewStates(rtc, affectedItemHandles, itemHistories, stateMap);

      // fetch selections from  component entry
      Map<UUID, IVersionableHandle> newParentHandles = new HashMap<UUID, IVersionableHandle>( stateMap.size() );
      for( UUID stateId: stateMap.stateIds() ) {
         UUID parentId = stateMap.getParent(stateId);
         if( parentId != null )
         {
            if( !newParentHandles.containsKey(parentId) )
            {
               newParentHandles.put( parentId, (IVersionableHandle)IFolder.ITEM_TYPE.createItemHandle(parentId, null) );
            }
         }
      }
      
      SelectionTable currentStateSelections = new SelectionTable();
      rtc.retrieveStateSelections(configHandle, affectedItemHandles.values(), currentStateSelections, 14);
      rtc.retrieveStateSelections(configHandle, newParentHandles.values(), currentStateSelections, 6);
      
      Component component = rtc.fetchLatest(componentHandle);

      // std state selection map
      Map<UUID, ModifiedStateSelection> modifiedStateSelections = new HashMap<UUID, ModifiedStateSelection>();

      Set<UUID> groupConflictedItemIds = new HashSet<UUID>();

      Map<UUID, Conflict> conflictMap = ConflictUtils.createConflictMap(conflicts);
      
      // always run as preflight
      HistoryGraphUtil.processItemByItem(rtc, true, workspaceHandle, affectedItemHandles, itemHistories, itemUpdateReportPieces,
         currentStateSelections, conflictMap, new HashMap<UUID, Change>(), modifiedStateSelections, configHandle, stateMap, component, groupConflictedItemIds, collector);

      if( !conflictMap.isEmpty() )
      {
         ConflictUtils.analyzeIncidentalConflictsForResolution(rtc, configHandle, conflictMap, HistoryGraphUtil.createEndStateMap(itemHistories, itemUpdateReportPieces, currentStateSelections, conflictMap),
            stateMap, currentStateSelections, groupConflictedItemIds, component, modifiedStateSelections, itemUpdateReportPieces);
      }
      
      return itemUpdateReportPieces;
   }

   /**
    * Builds histories as computeItemHistorySuffixesForAccept does, but takes the changes from the
    * patch inputs under patchId and treats no items as active; gaps reach the caller only through
    * the collector, since the detectGaps result is not returned.
    */
   protected static ItemHistoryMap computeItemHistorySuffixesForPatch(UUID patchId, 
      ComponentEntry componentEntry, Map<UUID, IVersionableHandle> itemHandleTable,
      IVersionableChangeInput[] versionableStateChanges,
      List<Conflict> conflicts, Map<UUID, Change> activeChangeMap, 
      ScmTransactionContext rtc, WorkspaceOperationDescriptor operation, GapUtil.GapInfoCollector collector) throws TeamRepositoryException {
      boolean useLca = rtc.service(IInternalScmService.class).isLcaEnabled();
      ItemHistoryMap itemHistoryTable = ItemHistoryMap.createItemHistoryMap(itemHandleTable, useLca);

      for( Conflict c : conflicts ) {
         VItemHistory h = itemHistoryTable.get(c.getVersionable().getItemId());
         if( h != null )
         {
            Change chg = activeChangeMap.get(c.getVersionable().getItemId());
            UUID proposed = ConflictUtils.getProposedState(c, chg, rtc.getLog());
            h.setProposedPointState( proposed == null ? UUState.NULL_STATE : new UUState(proposed) );
         }
      }
      
      if( itemHandleTable.isEmpty() )
      {
         // Nothing more to do...
         return itemHistoryTable;
      }

      for( IVersionableChangeInput change : versionableStateChanges )
      {
         UUID itemId = change.getVersionable().getItemId();
         VItemHistory suffixHistory = itemHistoryTable.get(itemId);
         if(suffixHistory != null ) {
            IVChange chg = convertChange(patchId, change);
            suffixHistory.appendChange(chg);
         }
      }
      
      Set<UUID> itemsInActiveChangeSets = new HashSet<UUID>();
      detectGaps(componentEntry, null, null, itemHandleTable, itemsInActiveChangeSets, itemHistoryTable, rtc, operation, collector);

      return itemHistoryTable;
   }
   /**
    * Converts a patch input to a history change with the given change set id and no merge states;
    * a null uuid gives a change with no change set item.
    */
   public static IVChange convertChange(UUID uuid, IVersionableChangeInput change)
   {
      IVItem uuChangeSet = null;
      if( uuid != null ) // we may simulate operations that have not been persisted yet.
         uuChangeSet = new UUItem( uuid );
      IVItem uuItem = new UUItem(change.getVersionable().getItemId());
      IVState uuBefore = new UUState(change.getBeforeStateId());
      IVState[] uuMerges = new IVState[0];
      IVState uuAfter = new UUState(change.getAfterStateId());
      return VChange.create(uuChangeSet, uuItem, uuBefore, uuMerges, uuAfter);
   }


}
