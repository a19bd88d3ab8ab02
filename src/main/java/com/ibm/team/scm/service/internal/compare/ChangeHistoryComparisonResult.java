/*
 * Compares the change history of a local and a remote configuration and records what each side has
 * that the other lacks: change sets, baselines, a shared baseline, a shared graph node and,
 * optionally, change sets that are copies of each other. The three-argument populate first walks
 * both graph-node histories to find the first node they share and the nodes each side has beyond
 * it. It then lets each history fetch its distinct nodes, collects the distinct change sets and,
 * with flag bit 1, the baselines above the highest-index common baseline. The four-argument
 * populate uses whatever common graph node is already set. updateReport reads what populate stored
 * and copies it into a ChangeHistorySyncReport, adding an equivalents entry when copies were
 * recorded in both directions.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto2.ComponentEquivalentsEntry;
import com.ibm.team.scm.common.internal.dto2.EquivalentsSet;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.patch.ChangeSetsWithCopies;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SyncReportUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ChangeHistoryComparisonResult
{
   /**
    * Change sets only on the remote side (incoming) and only on the local side (outgoing);
    * populate replaces both lists, and the getters return these live lists.
    */
   private List<ChangeSetHandle> incomingChanges = new ArrayList<ChangeSetHandle>();
   private List<ChangeSetHandle> outgoingChanges = new ArrayList<ChangeSetHandle>();
   /**
    * Baselines distinct to each side; populate appends to these lists rather than replacing them,
    * so a second call adds to the earlier result.
    */
   private List<BaselineHandle> incomingBaselines = new ArrayList<BaselineHandle>();
   private List<BaselineHandle> outgoingBaselines = new ArrayList<BaselineHandle>();
   /**
    * Highest-index baseline found in both histories, or null when none was found or bit 1 was not
    * set.
    */
   private BaselineHandle commonBaseline;
   /**
    * Hash of the first graph node both histories share, set by findCommonGraphNode or
    * setCommonGraphNode; it keeps its previous value when no shared node is found.
    */
   private String commonGraphNode;

   /**
    * Shared immutable empty result of getDistinctBaselines; populate only reads it through addAll.
    */
   private static final List<BaselineHandle> NO_BASELINE_HANDLES = Collections.emptyList();
   /**
    * Copy maps keyed by the item id of a change set on one side; each value holds ids on the other
    * side that are copies of it, copies of the same original, or its original. Filled only when
    * flag 0x20 is set.
    */
   private Map<UUID, Set<UUID>> outgoingCopies = new HashMap<UUID, Set<UUID>>();
   private Map<UUID, Set<UUID>> incomingCopies = new HashMap<UUID, Set<UUID>>();
   
   /**
    * Orders wrappers by ascending index, folding the long difference into -1, 0 or 1 for the int
    * result.
    */
   private static Comparator<BaselineWrapper> comparator = new Comparator<BaselineWrapper>() {

      public int compare(BaselineWrapper o1, BaselineWrapper o2)
      {
         long result = o1.getIndex() - o2.getIndex();
         if (result > 0)
            return 1;
         else if (result < 0)
            return -1;
         else
            return 0;
      }
   };

   /**
    * Orders by rank, breaking ties by index; e.g. two wrappers of rank 5 with indexes 2 and 7 put
    * the index-2 wrapper first.
    */
   private static Comparator<BaselineWrapper> rankComparator = new Comparator<BaselineWrapper>() {
      public int compare(BaselineWrapper o1, BaselineWrapper o2)
      {
         long result = o1.getRank() - o2.getRank();
         if (result > 0)
            return 1;
         else if (result < 0)
            return -1;
         else
         {
            // If the handle ranks are the same use the index comparison instead
            result = o1.getIndex() - o2.getIndex();
            if (result > 0)
               return 1;
            else if (result < 0)
               return -1;
            else
               return 0;
         }
      }
   };
   
   private void setOutgoingChangeSets(List<ChangeSetHandle> changes) {
      outgoingChanges = changes;
   }
   
   private void setIncomingChangeSets(List<ChangeSetHandle> changes) {
      incomingChanges = changes;
   }
   
   private void setCommonBaseline(BaselineHandle baseline) {
      commonBaseline = baseline;
   }
   
   public List<ChangeSetHandle> getIncomingChangeSets() {
      return incomingChanges;
   }

   public List<ChangeSetHandle> getOutgoingChangeSets() {
      return outgoingChanges;
   }

   public List<BaselineHandle> getIncomingBaselines() {
      return incomingBaselines;
   }

   public List<BaselineHandle> getOutgoingBaselines() {
      return outgoingBaselines;
   }

   public BaselineHandle getCommonBaseline() {
      return commonBaseline;
   }
   
   public String getCommonGraphNode() {
      return commonGraphNode;
   }

   /**
    * Writes this comparison for one component into the report. Bit 1 adds the change sets after
    * each side's basis, and bit 4 asks the remote data whether the local basis has been replaced;
    * the component handle is cast to ComponentHandle.
    */
   public void updateReport(ChangeHistorySyncReport report, IComponentHandle component, IComponentData localComponentData, IComponentData remoteComponentData, int flags)
         throws TeamRepositoryException
   {
      List<ChangeSetHandle> incomingChangeSets = getIncomingChangeSets();
      List<ChangeSetHandle> outgoingChangeSets = getOutgoingChangeSets();
      List<ChangeSetHandle> incomingChangeSetsAfterBasis;
      List<ChangeSetHandle> outgoingChangeSetsAfterBasis;
      // Change sets after the basis come from the component data and are filtered with
      // ConfigUtil.retainAll against the incoming or outgoing list; without bit 1 empty lists are
      // reported.
      if ((flags & 1) != 0)
      {
         incomingChangeSetsAfterBasis = remoteComponentData.getChangeSetsAfterBasis();
         incomingChangeSetsAfterBasis = ConfigUtil.retainAll(incomingChangeSetsAfterBasis, incomingChangeSets);
         outgoingChangeSetsAfterBasis = localComponentData.getChangeSetsAfterBasis();
         outgoingChangeSetsAfterBasis = ConfigUtil.retainAll(outgoingChangeSetsAfterBasis, outgoingChangeSets);
      }
      else
      {
         incomingChangeSetsAfterBasis = new ArrayList<ChangeSetHandle>();
         outgoingChangeSetsAfterBasis = new ArrayList<ChangeSetHandle>();
      }
      boolean isReplaced = false;

      // The replaced-basis check only runs when there are outgoing change sets; without bit 1 the
      // outgoing after-basis list was not built above, so it is computed here just for this check.
      if (!outgoingChangeSets.isEmpty() && (flags & 4) != 0) {
         BaselineHandle localBasisHandle = localComponentData.getBasis();
         List<ChangeSetHandle> outgoingAfterBasis;
         if ((flags & 1) != 0) {
            outgoingAfterBasis = outgoingChangeSetsAfterBasis;
         } else {
            outgoingAfterBasis = localComponentData.getChangeSetsAfterBasis();
            outgoingAfterBasis = ConfigUtil.retainAll(outgoingAfterBasis, outgoingChangeSets);
         }
         isReplaced = remoteComponentData.isReplacedBasis(localBasisHandle, outgoingChangeSets, outgoingAfterBasis);
      }

      SyncReportUtils.appendToSyncReport(report, (ComponentHandle) component, incomingChangeSets, getIncomingBaselines(), incomingChangeSetsAfterBasis, outgoingChangeSets,
            getOutgoingBaselines(), outgoingChangeSetsAfterBasis, getCommonBaseline(), isReplaced);

      // Equivalents are reported only when copies were recorded in both directions.
      if (incomingCopies.isEmpty() || outgoingCopies.isEmpty()) {
         // no copies, done.
         return;
      }
      // One entry per component: each change set with recorded copies is listed on its side, and
      // its copies are merged into an EquivalentsSet keyed by its item id, created on first use.
      ComponentEquivalentsEntry entry = ScmDto2Factory.eINSTANCE.createComponentEquivalentsEntry();
      entry.setComponent(component);
      for (ChangeSetHandle csh : incomingChangeSets) {
         Set<UUID> copies = incomingCopies.get(csh.getItemId());
         if (copies != null && !copies.isEmpty()) {
            entry.getIncomingChangeSets().add(csh);
            EquivalentsSet set = entry.getEquivalents().get(csh.getItemId());
            if (set == null) {
               set = ScmDto2Factory.eINSTANCE.createEquivalentsSet();
               entry.getEquivalents().put(csh.getItemId(), set);
            }
            set.getIds().addAll(copies);
         }
      }

      // An outgoing change set with the same item id as an incoming one reuses that set, so the
      // ids from both sides are merged.
      for (ChangeSetHandle csh : outgoingChangeSets) {
         Set<UUID> copies = outgoingCopies.get(csh.getItemId());
         if (copies != null && !copies.isEmpty()) {
            entry.getOutgoingChangeSets().add(csh);
            EquivalentsSet set = entry.getEquivalents().get(csh.getItemId());
            if (set == null) {
               set = ScmDto2Factory.eINSTANCE.createEquivalentsSet();
               entry.getEquivalents().put(csh.getItemId(), set);
            }
            set.getIds().addAll(copies);
         }
      }
      report.getEquivalents().add(entry);
   }

   
   /**
    * Full comparison: finds the common graph node, lets each history fetch its unshared graph
    * nodes, fills change sets and baselines, then with bit 0x20 records copies. An EraTracker is
    * used only when bit 1 is set and bit 2 is not, and then localHistory must be an
    * IComponentData.
    */
   public void populate(IChangeHistoryData localHistory, IChangeHistoryData remoteHistory, int flags) throws TeamRepositoryException {
      EraTracker eraTracker = null;
      if ((flags & 2) == 0 && (flags & 1) != 0)
         eraTracker = ((IComponentData) localHistory).getEraTracker();

      // Index 0 holds the local-only graph node hashes and index 1 the remote-only ones, each in
      // the reverse of the order its iterator produced them.
      List<String>[] outgoingIncoming = findCommonGraphNode(localHistory, remoteHistory);
      List<String> outgoingEras = outgoingIncoming[0];
      List<String> incomingEras = outgoingIncoming[1];
      
      localHistory.fetchDistinctGraphNodes(outgoingEras, eraTracker, EraTracker.LOCAL, flags, null, commonGraphNode);
      // The remote fetch receives localHistory as an extra argument while the local fetch receives
      // null; both use the common node just stored.
      remoteHistory.fetchDistinctGraphNodes(incomingEras, eraTracker, EraTracker.REMOTE, flags, localHistory, commonGraphNode);
      
      populate(localHistory, remoteHistory, flags, eraTracker);

      // Copies are only looked for when both sides have distinct change sets.
      if ((flags & 0x20) != 0 && !getIncomingChangeSets().isEmpty() && !getOutgoingChangeSets().isEmpty()) {
         ChangeSetsWithCopies localCopies = localHistory.fetchCopies(getOutgoingChangeSets());         
         ChangeSetsWithCopies remoteCopies = remoteHistory.fetchCopies(getIncomingChangeSets());
         // Originals copied on both sides: every local copy of such an original is mapped to every
         // remote copy, and back.
         Set<UUID> overlap = new HashSet<UUID>(localCopies.getOriginalSources()); // common item ids.         
         overlap.retainAll(remoteCopies.getOriginalSources());
         boolean bothHaveCopiesOf = !overlap.isEmpty();
         if (bothHaveCopiesOf) {
            for (UUID originalSource: overlap) {
               Set<UUID> local = localCopies.getCopiesOfOriginal(originalSource);
               Set<UUID> remote = remoteCopies.getCopiesOfOriginal(originalSource);
               addCopies(outgoingCopies, local, remote);
               addCopies(incomingCopies, remote, local);
            }
         }
         
         // find items that have been copied from incoming changesets to the outgoing.
         if (!localCopies.isEmpty()) {
            // Incoming change sets that were themselves copied into outgoing ones: the incoming id
            // maps to the local copies and each copy maps back to it.
            for (ChangeSetHandle handle : getIncomingChangeSets()) {
               Set<UUID> copies =  localCopies.getCopiesOfOriginal(handle.getItemId());
               if (!copies.isEmpty()) {
                  addCopies(incomingCopies, Collections.singleton(handle.getItemId()), copies);
                  addCopies(outgoingCopies, copies, Collections.singleton(handle.getItemId()));
               }
            }
         }

         if (!remoteCopies.isEmpty()) {
            // Mirror case: outgoing change sets that have copies among the remote change sets.
            for (ChangeSetHandle handle : getOutgoingChangeSets()) {
               Set<UUID> copies =  remoteCopies.getCopiesOfOriginal(handle.getItemId());
               if (!copies.isEmpty()) {
                  addCopies(outgoingCopies, Collections.singleton(handle.getItemId()), copies);
                  addCopies(incomingCopies, copies, Collections.singleton(handle.getItemId()));
               }
            }
         }
      }
      
   }
   
   /**
    * Fills change sets and, with bit 1, baselines using the commonGraphNode already set. The era
    * tracker, when given, learns the distinct change set ids and the common node before the
    * baseline search, which consults it.
    */
   public void populate(IChangeHistoryData localHistory, IChangeHistoryData remoteHistory, int flags, EraTracker eraTracker) throws TeamRepositoryException {
      setOutgoingChangeSets(localHistory.getDistinctChangeSets(remoteHistory));      
      setIncomingChangeSets(remoteHistory.getDistinctChangeSets(localHistory));

      String commonGraphNode = getCommonGraphNode();
      if (eraTracker != null) {
         eraTracker.setOutgoingChangeSets(ConfigUtil.getItemIds(getOutgoingChangeSets()));
         eraTracker.setIncomingChangeSets(ConfigUtil.getItemIds(getIncomingChangeSets()));
         eraTracker.setCommonGraphNode(commonGraphNode);
      }
      
      if ((flags & 1) != 0) {
         Set<BaselineWrapper> localBaselines = new HashSet<BaselineWrapper>();
         Set<BaselineWrapper> remoteBaselines = new HashSet<BaselineWrapper>();

   
         BaselineHandle bh = null;
         // Without a common graph node no baseline search runs, so bh stays null and both baseline
         // sets stay empty.
         if (commonGraphNode != null) {
            bh = determineCommonBaseline(localHistory, remoteHistory, commonGraphNode, localBaselines, remoteBaselines, flags, eraTracker);
            if (bh != null)
               setCommonBaseline(bh); 
         }

         // Each direction gets its side's baselines not present on the other, highest rank first,
         // stopping at the common one.
         getOutgoingBaselines().addAll(getDistinctBaselines(bh, localBaselines, remoteBaselines));
         getIncomingBaselines().addAll(getDistinctBaselines(bh, remoteBaselines, localBaselines));
      }
   }

   /**
    * Pulls baselines in batches from both histories until the fetched baselines share one; the
    * shared baseline with the highest index is the common basis. Then each side's baselines above
    * it go into the given sets; without a match all fetched baselines are considered.
    */
   private BaselineHandle determineCommonBaseline(IChangeHistoryData localHistory, IChangeHistoryData remoteHistory,
         String commonGraphNode, Set<BaselineWrapper> localBaselines, Set<BaselineWrapper> remoteBaselines, int flags, EraTracker eraTracker) throws TeamRepositoryException
   {
      TreeSet<BaselineWrapper> nextLocalBaselines = new TreeSet<BaselineWrapper>(comparator);
      TreeSet<BaselineWrapper> nextRemoteBaselines = new TreeSet<BaselineWrapper>(comparator);
      BaselineHandle commonBasis = null;
      boolean searchLocal = true;
      boolean searchRemote = true;
      // Each side stops asking once getNextBaselines returns false; the loop ends when both have
      // stopped or a shared baseline is found. Batches accumulate in the tree sets across rounds,
      // so every round compares everything fetched so far.
      while (searchLocal || searchRemote) {
         if (searchLocal) {
            searchLocal = localHistory.getNextBaselines(nextLocalBaselines);
         }
         if (searchRemote) {
            searchRemote = remoteHistory.getNextBaselines(nextRemoteBaselines);
         }

         Set<BaselineWrapper> temp = new HashSet<BaselineWrapper>();
         Iterator<BaselineWrapper> iterator = nextLocalBaselines.descendingIterator();
         while (iterator.hasNext()) {
            temp.add(iterator.next());
         }

         Set<BaselineWrapper> temp2 = new HashSet<BaselineWrapper>();
         Iterator<BaselineWrapper> iterator1 = nextRemoteBaselines.descendingIterator();
         while (iterator1.hasNext()) {
            temp2.add(iterator1.next());
         }

         // The intersection relies on BaselineWrapper equality; the descending copy order does not
         // matter for a hash set.
         temp.retainAll(temp2);
         if (temp.isEmpty())
            continue;

         // e.g. shared wrappers with indexes 3 and 8: the index-8 one becomes the common basis.
         if (temp.size() != 1) {
            // Several shared baselines: take the one with the highest index
            TreeSet<BaselineWrapper> sortedEntries = new TreeSet<BaselineWrapper>(comparator);
            sortedEntries.addAll(temp);
            BaselineWrapper first = sortedEntries.last();
            commonBasis = first.getHandle();
         } else {
            BaselineWrapper first = temp.iterator().next();
            commonBasis = first.getHandle();
         }

         // Both sides are walked from the highest index down to the common basis.
         addBaseline(localHistory, localBaselines, commonBasis, nextLocalBaselines.descendingIterator(), flags, eraTracker);
         addBaseline(remoteHistory, remoteBaselines, commonBasis, nextRemoteBaselines.descendingIterator(), flags, eraTracker);
         break;
      }   
      // No shared baseline: every fetched baseline on each side is a candidate.
      if (commonBasis == null) {
         addBaseline(localHistory, localBaselines, null, nextLocalBaselines.descendingIterator(), flags, eraTracker);
         addBaseline(remoteHistory, remoteBaselines, null, nextRemoteBaselines.descendingIterator(), flags, eraTracker);
      }
      return commonBasis;
   }

   /**
    * Walks baselines from the iterator, highest index first, up to but excluding commonBasis. The
    * first one is the side's current basis; each entry is judged against the one after it, so a
    * candidate is added one step late.
    */
   private void addBaseline(IChangeHistoryData data, Set<BaselineWrapper> baselines, IBaselineHandle commonBasis, Iterator<BaselineWrapper> iterator, int flags, EraTracker eraTracker)
         throws TeamRepositoryException
   {
      BaselineWrapper current = null;
      BaselineWrapper previousEntry = null;
      BaselineWrapper currentBasis= null;
      while (iterator.hasNext()) {
         current = iterator.next();
         // Reaching the common basis ends the walk; the entry before it is judged against it
         // below.
         if (current.getHandle().sameItemId(commonBasis))
            break;

         if (previousEntry == null) {
            currentBasis = current;
            previousEntry = current;
            continue;
         }

         if (shouldIncludeBaseline(previousEntry, current, currentBasis, eraTracker, data, flags)) {
            baselines.add(previousEntry);
         }
         previousEntry = current;
         current = null;
      }
      // After two or more entries an exhausted iterator leaves current null, so the final entry is
      // added unconditionally; stopping on the common basis judges the last entry against it. A
      // single non-common entry is judged against itself, and a common first entry adds nothing.
      if (previousEntry != null) {
         if (current == null) {
            baselines.add(previousEntry);
         } else if (shouldIncludeBaseline(previousEntry, current, currentBasis, eraTracker, data, flags)) {
            baselines.add(previousEntry);
         }
      }

   }

   /**
    * Decides whether a baseline adds anything over the next one. With bit 2 set or no era tracker,
    * every baseline counts.
    */
   private boolean shouldIncludeBaseline(BaselineWrapper baseline, BaselineWrapper nextBaseline, BaselineWrapper currentBasis, EraTracker eraTracker, IChangeHistoryData data, int flags) throws TeamRepositoryException {

      boolean includeEmptyBaselines = (flags & 2) != 0;
      boolean hideEmptyBasisByOther = (flags & 0x10) != 0;
      if (!includeEmptyBaselines && eraTracker != null) {
         // The current basis counts unless bit 0x10 is set and the data says it was not created by
         // the current user.
         if (baseline.equals(currentBasis) && (!hideEmptyBasisByOther || data.isBasisCreatedByCurrentUser(currentBasis.getHandle()))) {
            return true;
         }
         // Walk back through the predecessors of the baseline's graph node
         String graphNodeId = baseline.getNodeHash();
         // Walks predecessors from the baseline's node: reaching the next baseline's node or a
         // node the tracker does not know means no unique changes, while the first node with
         // unique changes makes it count. Running out of predecessors also excludes it.
         while (graphNodeId != null) {
            if (nextBaseline.getNodeHash().equals(graphNodeId))
               return false; // no unique changes between the two baselines

            if (!eraTracker.containsNode(graphNodeId)) {
               return false;
            } else if (eraTracker.containsUniqueChanges(graphNodeId)) {
               return true;
            }
            graphNodeId = eraTracker.getPredecessor(graphNodeId);
         } 
         return false;
      }

      return true;
   }
   
   
   /**
    * Adds every target id to the copy set of each source id, creating sets on first use; repeated
    * ids merge because the values are sets.
    */
   private void addCopies(Map<UUID, Set<UUID>> copyMap, Set<UUID> source, Set<UUID> target) {
      for (UUID uuid: source) {
         Set<UUID> copies = copyMap.get(uuid);
         if (copies == null) {
            copies = new HashSet<UUID>();
            copyMap.put(uuid, copies);
         }
         copies.addAll(target);
      }
   }
   
   /**
    * Baselines of the first set that are not in the second, though a shared wrapper whose handle
    * is the common baseline is kept. They are sorted by rank then index and returned from the
    * highest rank down, stopping before a non-null common baseline, so it and anything sorted
    * below it are left out.
    */
   private List<BaselineHandle> getDistinctBaselines(BaselineHandle common, Set<BaselineWrapper> baselines, Set<BaselineWrapper> baselines2)
   {
      Set<BaselineWrapper> temp = new HashSet<BaselineWrapper>(baselines);
      for (BaselineWrapper w : baselines2) {
         if (!w.getHandle().sameItemId(common))
            temp.remove(w);
      }
      if (temp.size() > 0) {
         List<BaselineWrapper> allWrappers = new ArrayList<BaselineWrapper>(temp);
         // e.g. ranks 4, 9 and 6 with the common baseline at rank 6 return only the rank-9 handle.
         Collections.sort(allWrappers, rankComparator);

         List<BaselineHandle> handles = new ArrayList<BaselineHandle>(temp.size());
         ListIterator<BaselineWrapper> iter = allWrappers.listIterator(allWrappers.size());
         while (iter.hasPrevious()) {
            BaselineWrapper wrapper = iter.previous();
            if (common != null)
               if (common.sameItemId(wrapper.getHandle()))
                  break;

            handles.add(wrapper.getHandle());
         }

         return handles;
      }

      return NO_BASELINE_HANDLES;
   }
   
   
   /**
    * Graph node hashes in the order added, with each hash's position for quick lookup; a repeated
    * hash keeps its latest position.
    */
   private static final class NodeList {
      private Map<String, Integer> indexMap = new HashMap<String, Integer>();
      private List<String> nodeList = new ArrayList<String>();

      /**
       * Returns the hashes added before the given one as a view backed by the list, or the whole
       * list when the hash is absent; e.g. after A, B, C, trim(C) gives [A, B].
       */
      public List<String> trim(String hash) {
         if (!indexMap.containsKey(hash)) {
            return nodeList;
         }
         
         int index = indexMap.get(hash);
         return nodeList.subList(0, index);
      }

      public boolean contains(String hash) {
         return indexMap.containsKey(hash);
      }

      public void add(String hash) {
         int index = nodeList.size();
         nodeList.add(hash);
         indexMap.put(hash, index);
      }
   }
   
   /**
    * Returns false without adding when the other side already listed the node, marking it as
    * shared; otherwise records it for this side.
    */
   private boolean appendEra(NodeList myEras, String myPredecessor, NodeList otherEras) {
      if (otherEras.contains(myPredecessor)) {
         return false;
      } else {
         myEras.add(myPredecessor);
         return true;
      }
   }
   
   /**
    * General case: reads both graph-node iterators in turns, one node each, and the first node
    * that one side reaches after the other already listed it becomes commonGraphNode. Each side's
    * list, cut before that node and reversed, is returned as outgoing and incoming.
    */
   private List<String>[] findCommonGraphNode(IChangeHistoryData localHistory, IChangeHistoryData remoteHistory) throws TeamRepositoryException {
      if (localHistory.isLocal() && remoteHistory.isLocal()) {
         return findCommonGraphNode((ILocalChangeHistoryData)localHistory, (ILocalChangeHistoryData)remoteHistory);
      }
      
      NodeList outgoingEras = new NodeList();
      NodeList incomingEras = new NodeList();

      Merger.ScmIterator<String> localIterator = localHistory.getGraphNodeIterator();
      try {
         Merger.ScmIterator<String> remoteIterator = remoteHistory.getGraphNodeIterator();
         try {
            // e.g. local yields A, C and remote B, C: A and B are listed, local C is not yet seen
            // remotely and is listed, then remote C matches, giving outgoing [A] and incoming [B].
            while (localIterator.hasNext(1) || remoteIterator.hasNext(1)) {
               if (localIterator.hasNext(1)) {
                  String localGN = localIterator.next(1);
                  if (!appendEra(outgoingEras, localGN, incomingEras)) {
                     commonGraphNode = localGN;
                     break;
                  }
               }
               if (remoteIterator.hasNext(1)) {
                  String remoteGN = remoteIterator.next(1);
                  if (!appendEra(incomingEras, remoteGN, outgoingEras)) {
                     commonGraphNode = remoteGN;
                     break;
                  }
               }
            }
         } finally {
            // Iterators are closed in finally blocks, remote first, even when the walk throws.
            remoteIterator.close();
         }
      } finally {
         localIterator.close();
      }
      
      // When no shared node was found, trim returns each whole list unless the previous
      // commonGraphNode is in it.
      List<String> outgoing = outgoingEras.trim(commonGraphNode);
      List<String> incoming = incomingEras.trim(commonGraphNode);
      
      Collections.reverse(outgoing);
      Collections.reverse(incoming);
      return new List[]{ outgoing, incoming } ; 
   }
   
   
   /**
    * Variant for two local histories that uses node ranks: both must have at least one node,
    * otherwise IllegalStateException. The side with the higher rank is advanced first, then both
    * are stepped together until their hashes are equal.
    */
   private List<String>[] findCommonGraphNode(ILocalChangeHistoryData localHistory, ILocalChangeHistoryData remoteHistory) throws TeamRepositoryException {
      List<String> outgoing = new ArrayList<String>();
      List<String> incoming = new ArrayList<String>();
      
      Merger.ScmIterator<HistoryGraphNode> localIterator = localHistory.getHistoryGraphNodeIterator();
      try {
         Merger.ScmIterator<HistoryGraphNode> remoteIterator = remoteHistory.getHistoryGraphNodeIterator();
         try {
            if (!localIterator.hasNext(1) || !remoteIterator.hasNext(1)) {
               throw new IllegalStateException();
            }

            // Start with the newest nodes (high rank) and align both sides by rank.
            
            HistoryGraphNode localNode = localIterator.next(1);
            HistoryGraphNode remoteNode = remoteIterator.next(1);
            // Equal first nodes mean nothing differs, and both lists stay empty.
            if (localNode.equals(remoteNode)) {
               commonGraphNode = localNode.getHashIdentifier();
            } else {
               // e.g. local rank 10 and remote rank 7 give a difference of 3, so up to three local
               // hashes go to outgoing before the two sides are compared.
               long difference = localNode.getRank() - remoteNode.getRank();
               while (difference > 0 && localIterator.hasNext(20)) {
                  outgoing.add(localNode.getHashIdentifier());
                  localNode = localIterator.next(1);
                  difference--;
               }
               while (difference < 0 && remoteIterator.hasNext(20)) {
                  incoming.add(remoteNode.getHashIdentifier());
                  remoteNode = remoteIterator.next(1);
                  difference++;
               }
               if (!localNode.getHashIdentifier().equals(remoteNode.getHashIdentifier())) {
                  boolean found = true;
                  do {
                     // If either side runs out, the common node is left unchanged and the lists
                     // hold only the nodes already passed.
                     if (!localIterator.hasNext(10) || !remoteIterator.hasNext(10)) {
                        // ran out of nodes without finding a common one
                        found = false;
                        break;
                     }
                     outgoing.add(localNode.getHashIdentifier());
                     incoming.add(remoteNode.getHashIdentifier());
                     localNode = localIterator.next(1);
                     remoteNode = remoteIterator.next(1);
                  } while (!localNode.getHashIdentifier().equals(remoteNode.getHashIdentifier()));
                  if (found)
                     commonGraphNode = localNode.getHashIdentifier();
               } else {
                  commonGraphNode = localNode.getHashIdentifier();
               }
            }
         } finally {
            remoteIterator.close();
         }
      } finally {
         localIterator.close();
      }
      
      // Reversed like the general variant, so both lists run opposite to the iteration order.
      Collections.reverse(outgoing);
      Collections.reverse(incoming);
      return new List[]{ outgoing, incoming } ; 
   }


   /**
    * Lets a caller supply the common node before calling the four-argument populate.
    */
   public void setCommonGraphNode(String commonEra) {
      commonGraphNode = commonEra;
   }

   /**
    * Reports only whether incoming copies were recorded.
    */
   public boolean hasCopies() {
      return !incomingCopies.isEmpty();
   }

}
