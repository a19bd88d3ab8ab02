/*
 * Static helpers that turn history graph nodes and historic entries into change history items and
 * entries, and that answer questions about a workspace component's past. createChangeHistories
 * walks a graph node iterator youngest first, groups the nodes into eras sized by rank, and links
 * each era to the next older one through its previous handle; createChangeHistory wraps it and
 * expects exactly one era. diff and getRelatedChangeEntries walk two graph node histories by rank
 * to find change sets present only in the newer one, and isReplacedBasis uses a history comparison
 * to decide whether a former basis was displaced. The predecessor-handle methods resolve a
 * workspace or baseline to its chain of histories, and getBaselinesFromHistory maps historic
 * indices to the basis in effect at each. Each iterator these methods open is closed in a finally
 * block.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.IScmDataMediator.Direction;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.IChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.LocalComponentData;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry.OperationKind;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils.HistoryEntryCollector;
import com.ibm.team.scm.service.internal.utils.Merger.BatchingScmIterator;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIterator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class ChangeHistoryUtils {

    /**
     * Extract the handles to change sets from a collection of change history entries
     *
     * @param entries
     *            collection of entries
     * @return a list of handles to change sets in the same order
     */
    public static List<ChangeSetHandle> extractChangeSetHandles(Collection<? extends ChangeHistoryEntry> entries) {
        // Sized to the input; the returned list keeps the collection's iteration order, so callers
        // can pair each handle with its entry by position.
        List<ChangeSetHandle> result = new ArrayList<ChangeSetHandle>(entries.size());
        for (Iterator<? extends ChangeHistoryEntry> iter = entries.iterator(); iter.hasNext();) {
            ChangeHistoryEntry entry = iter.next();
            // The cast requires every entry's change set to be a ChangeSetHandle; any other handle
            // type throws ClassCastException.
            result.add((ChangeSetHandle)entry.getChangeSet());
        }
        return result;
    }
    
    /**
     * Finds given set of changesets in bulk and returns corresponding ChangeHistoryEntries.
     * Where a historic entry exists for the node, its contributor and date are used,
     * otherwise the author and last updated date of the change set.
     */
    public static List<ChangeHistoryEntry> createHistoryEntries(List<ChangeSetHandle> changeSetHandles, List<String> nodes, WorkspaceComponentPair pair, ScmTransactionContext rtc) throws TeamRepositoryException {
    	
    	// The loop below reads changeSets, changeSetHandles and nodes by the same index i, so the
    	// three are treated as parallel lists in which element i of each describes the same change
    	// set.
    	List<ChangeSet> changeSets = rtc.fetchLatest(changeSetHandles);
    	
    	// Only historic entries recorded by these operations are looked up; other operations on a
    	// node never supply the contributor or date.
    	List<OperationKind> kinds = Arrays.asList(OperationKind.ACCEPT,
                        					      OperationKind.ACCEPT_COMBINED,
                        					      OperationKind.ADD_COMPONENT, OperationKind.DELIVER,
                        					      OperationKind.DELIVER_COMBINED,
                        					      OperationKind.REPLACE_COMPONENT, OperationKind.CLOSE_CHANGE_SET);
    	
    	Map<String, SortedSet<HistoricEntry>> historicEntries = null;
    	
    	// Without a workspace/component pair no historic lookup is made, historicEntries stays
    	// null and nodes is never read, which lets diff pass null for both.
    	if(pair != null) {
    		historicEntries = rtc.fetchHistoricEntries(nodes, pair, kinds);
    	}
    	
    	List<ChangeHistoryEntry> result = new ArrayList<ChangeHistoryEntry>(changeSetHandles.size());
    	IContributorHandle currentContributor = null;
        Timestamp currentDate = null;
    	for(int i=0; i<changeSets.size(); i++) {
    		// The map is keyed by graph node id; a node with no matching historic entry falls back
    		// to the change set's own author and date in the else branch.
    		SortedSet<HistoricEntry> hes = historicEntries == null ? null : historicEntries.get(nodes.get(i));
    		
    		if (hes != null) {
    			// last() is the greatest element under the sorted set's ordering; its contributor
    			// id becomes a contributor handle and its long date becomes a Timestamp.
    			HistoricEntry current = hes.last();
    			ChangeHistoryEntry entry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
    			entry.setChangeSet(changeSetHandles.get(i));
    			currentContributor = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(current.getContributorId(),null);
    			currentDate = new Timestamp(current.getDate());
    			entry.setCreatedBy(currentContributor);
    			entry.setCreationDate(currentDate);
    			result.add(entry);
    		} else {
    			ChangeHistoryEntry entry = ScmFactory.eINSTANCE.createChangeHistoryEntry();
    			entry.setChangeSet(changeSetHandles.get(i));
    			// Fallback values come from the change set fetched at the same index as the
    			// handle.
    			ChangeSet changeSet = changeSets.get(i);
    			entry.setCreatedBy(changeSet.getAuthor());
    			entry.setCreationDate(changeSet.getLastUpdatedDate());
    			result.add(entry);
    		}
    		
    	}
    	return result;
    }
    
    /**
     * Creates a history for the era starting at the given history graph node.
     */
    public static ChangeHistory createChangeHistory(HistoryGraphNode graphNode, ScmTransactionContext rtc)
                                                                                            throws TeamRepositoryException {
        // A null pair means no component entry is looked up, so history entries are built without
        // one.
        return createChangeHistory(graphNode, null, rtc);
    }

    /**
     * Creates a history for the era starting at the given history graph node. If a workspace/component
     * pair is given, its component entry is used to create the history entries.
     */
    public static ChangeHistory createChangeHistory(HistoryGraphNode graphNode, WorkspaceComponentPair pair, ScmTransactionContext rtc)
    throws TeamRepositoryException { 
        // The node budget equals this node's era size, so once an era of that size is counted the
        // loop in createChangeHistories ends.
        int eraSize = HistoryGraphUtil.getEraSize(graphNode.getRank());
        ComponentEntry ce = null;
        if(pair != null) {
        	// The component entry is handed on to HistoricEntryUtils.createHistoryEntries; it
        	// stays null when no pair is given.
        	ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(pair.getWorkspace(), 
        																  pair.getComponent(), 
        																  rtc);
        }
        List<ChangeHistory> histories = createChangeHistories(graphNode, null, eraSize, ce, rtc);
        // finalAncestor is null, so the walk ends only on the node budget or on exhausting the
        // iterator; anything other than one history is an illegal state.
        if (histories.size() != 1) {
            throw new IllegalStateException();
        }
        return histories.get(0);
    }
    
    /**
     * Creates ChangeHistory items for the finalAncestor and previous ancestors of the given
     * history graph node in strict ancestral order(i.e. the first item in the returned list 
     * is the youngest, the last item is the oldest) limited to be within the specified size.
     * 
     * @param graphNode is the current history graph node with the most recent change.
     * @param finalAncestor indicates the oldest node for which result is desired. The expectation is 
     * that this is a change history associated with a baseline.
     * @param maxNodeCount is the maximum number of nodes to include in the generated list of changeHistories
     * @param ce is the component entry used to create the history entries, may be null.
     */
    public static List<ChangeHistory> createChangeHistories(HistoryGraphNode graphNode, HistoryGraphNode finalAncestor, int maxNodeCount, ComponentEntry ce, ScmTransactionContext rtc) throws TeamRepositoryException{
        List<ChangeHistory> results = new ArrayList<ChangeHistory>();
        int nodeCount = 0;
        // One collector is shared across every era built in this call, cleared once it holds more
        // than 2048 entries and closed in the finally block.
        HistoryEntryCollector historyCollector = new HistoricEntryUtils.HistoryEntryCollector();
        ScmIterator<HistoryGraphNode> iterator = null;
        try {
           HistoryGraphNode nextNode = null;
            
            iterator = rtc.getHistoryGraphNodeIterator(graphNode.getHashIdentifier());
            // An empty iterator is treated as impossible because the walk starts at graphNode's
            // own hash; the number passed to hasNext and next is the count of nodes still wanted.
            if(!iterator.hasNext(maxNodeCount)) throw new IllegalStateException("Should not be possible");
            
            nextNode = iterator.next(1);

            // Each pass builds one era. nodeCount grows by the full era size even when the era
            // stops early at finalAncestor, and reaching finalAncestor as an era's first node ends
            // the walk without a history for it.
            while (nodeCount < maxNodeCount && nextNode != null && !nextNode.equals(finalAncestor)) {
                
                HistoryGraphNode eraStartNode = nextNode;
                HistoryGraphNode ancestor = null;
                // Era length depends only on the rank of the era's first, youngest node.
                int eraSize = HistoryGraphUtil.getEraSize(nextNode.getRank());
                List<IChangeSetHandle> recentChangeList = new ArrayList<IChangeSetHandle>(eraSize);
                for (int i=0; i<eraSize; i++) {
                    // Nodes still needed for this era, passed as the fetch hint; for eraSize 4 the
                    // calls after the first node ask for 3, 2 and 1.
                    int max = eraSize - i;
                    HistoryGraphNode next = null;
                    if(i == 0) {
                        next = nextNode;
                    } else {
                        // Running out of nodes inside an era means the graph is shorter than its
                        // rank implies, which is rejected as an illegal state.
                        if(!iterator.hasNext(max)) throw new IllegalStateException();
                        next = iterator.next(max);
                    }

                    // The final ancestor belongs to the older history, so it is kept as ancestor
                    // and its change set is not added to this era.
                    if (next.equals(finalAncestor)) {
                        ancestor = next;
                        break;
                    }
                    recentChangeList.add(next.getChangeSetHandle());
                }
                // Nodes arrive youngest first; reversing makes the recent entries oldest first,
                // e.g. nodes n4, n3, n2, n1 yield change sets cs1, cs2, cs3, cs4.
                Collections.reverse(recentChangeList);

                ChangeHistory history = ScmFactory.eINSTANCE.createChangeHistory();
                // A history takes the item id of its youngest node, the same id the next younger
                // history stores in its previous handle.
                history.setItemId(eraStartNode.getId());
                
                history.getRecentEntries().addAll(HistoricEntryUtils.createHistoryEntries(historyCollector, recentChangeList,
                    eraStartNode, ce, rtc));
              
                
                // The next era starts at finalAncestor when it was hit, otherwise at the node
                // after this era; when there is no such node the history keeps a null previous.
                if (ancestor != null) {
                    nextNode = ancestor;
                } else {
                    nextNode = iterator.hasNext(1) ? iterator.next(1) : null;
                }
                if (nextNode != null) {
                    ChangeHistoryHandle previous = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                    previous.setItemId(nextNode.getId());
                    history.setPrevious(previous);
                }

                // Bounds the collector's size across long walks; histories already added to
                // results are unaffected.
                if (historyCollector.size() > 2048) {
                    // the collector holds too many entries, start over
                    historyCollector.clear();
                }
                results.add(history);
                nodeCount += eraSize;
            }
        } finally {
            // clean up any resources used by the collector. 
            historyCollector.closeIterator();
            
            // The graph node iterator is still null if getHistoryGraphNodeIterator itself threw.
            if (iterator != null)
                iterator.close();
        }
        return results;

    }
    
    /**
     * This routine determines whether {@code possiblyReplacedBasis} of {@code ce} has been subsequently replaced
     * or removed. 
     * 
     * @param ce is the component whose basis may be affected.
     * @param possiblyReplacedBasis is the basis that may or may not be replaced.
     * @param outgoingChangesets is the list of changesets outgoing from {@code possiblyReplacedBasis}.
     * @param outgoingChangesetsAfterBasis is the list of changesets outgoing from the current basis of {@code ce}.
     */
    public static boolean isReplacedBasis(ComponentEntry ce, IBaselineHandle possiblyReplacedBasis, List<? extends IChangeSetHandle> outgoingChangesets, 
    																							    List<? extends IChangeSetHandle> outgoingChangesetsAfterBasis, ScmTransactionContext rtc) 
    																							    																																								throws TeamRepositoryException {
        // The answer is true as soon as some change set outgoing after the current basis is found
        // among those a later replace or remove dropped from the old basis; false when the old
        // basis has no historic entry or no such change set turns up.
        UUID workspaceId = ce.getWorkspace().getItemId();
        UUID componentId = ce.getComponent().getItemId();
        
        // if basis is not found then can't be replaced.
        HistoricEntry baselineEntry = rtc.getScmMediator().getHistoricEntryForBaseline(workspaceId,
                                                                                       componentId,
                                                                                       possiblyReplacedBasis.getItemId());
        if (baselineEntry == null) {
            return false;
        }
        
        // With nothing outgoing after the current basis, the old basis counts as replaced without
        // further checks.
        if (outgoingChangesetsAfterBasis.isEmpty()) {
            return true;
        }
        
        // we first determine whether outgoingChangesets is a subset of 
        // outgoingChangesetsAfterBasis. If not, then it is clear that basis was replaced.
        Set<UUID> outgoingIds = new HashSet<UUID>(outgoingChangesets.size()*4/3);
        for (IChangeSetHandle cs : outgoingChangesets) {
            outgoingIds.add(cs.getItemId());
        }
        for (IChangeSetHandle cs : outgoingChangesetsAfterBasis) {
            outgoingIds.remove(cs.getItemId());
        }
        // Example: outgoing {A, B} and after-basis {A} leave {B}; B is no longer outgoing, so the
        // basis counts as replaced.
        if (!outgoingIds.isEmpty()) {
            return true;
        }
        // outgoingIds is empty at this point, so this refills it with exactly the ids outgoing
        // after the current basis; e.g. outgoing {A} and after-basis {A, C} give {A, C}.
        for (IChangeSetHandle cs : outgoingChangesetsAfterBasis) {
            outgoingIds.add(cs.getItemId());
        }
        
        // then compare individual historyGraphNodes to identify which particular graph node has been replaced.
        ScmIterator<HistoricEntry> basisIterator = rtc.getScmMediator()
                                                      .getHistoricBasisIterator(workspaceId,
                                                                                componentId,
                                                                                baselineEntry.getBasisCount(),
                                                                                Direction.ASCENDING,
                                                                                true);
        
        try {
            HistoricEntry previous = null;
            HistoricEntry next = null;
            if (basisIterator.hasNext(1)) {
                previous = basisIterator.next(1);
            }
            // Each pass pairs the entry in previous with the entry that follows it, to see whether
            // the follower replaced or removed the component.
            while (previous != null) {
                String replacedNode = previous.getGraphNodeId();
                String replacedWithNode = null;
                if (basisIterator.hasNext(1)) {
                    next = basisIterator.next(1);
                    
                    // A previous entry with the deleted hash has no graph node to inspect, so the
                    // pair simply advances.
                    if (replacedNode.equals(HistoricEntry.DELETED_HASH)) {
                        previous = next;
                        continue;
                    }
                    // Only replace and remove operations are examined; any other following
                    // operation just advances the pair.
                    if (OperationKind.REPLACE_COMPONENT.equals(next.getOperation()))  {
                        replacedWithNode = next.getGraphNodeId();
                    } else if (OperationKind.REMOVE_COMPONENT.equals(next.getOperation())) {
                        replacedWithNode = null;
                    } else {
                        previous = next;
                        continue;
                    }
                } else {
                    // this is the last entry for this component.
                    if (ce.getLastOperation() == OperationKind.REPLACE_COMPONENT.ordinal()) {
                        // No later basis entry exists, but the component entry's last operation
                        // was a replace, so its current graph node stands as the replacement of
                        // this last basis.
                        replacedWithNode = ce.getHistoryGraphNode();
                        next = null;
                    } else {
                        // No later replace or remove follows, and no dropped change set was found
                        // earlier, so the basis is not replaced.
                        return false;
                    }
                }
                
                if (replacedWithNode == null) {
                    // just check to see if any changesets from the replaced basis persist.
                    ScmIterator<HistoryGraphNode> historyGraphNodeIterator = rtc.getHistoryGraphNodeIterator(replacedNode);
                    try {
                        // The history is fetched with a hint of 10 nodes at a time and compared by
                        // change set id only.
                        while (historyGraphNodeIterator.hasNext(10)) {
                            UUID replacedChangeSetId = historyGraphNodeIterator.next(10).getChangeSetId();
                            if (outgoingIds.contains(replacedChangeSetId)) {
                                return true;
                            }
                        }
                    } finally {
                        historyGraphNodeIterator.close();
                    }
                } else {
                    // compare replacedNode with replacedWithNode
                    if (!replacedNode.equals(HistoricEntry.DELETED_HASH)) {
                        // The outgoing side of this comparison holds change sets unique to the
                        // replaced node's history, i.e. those the replacement did not carry over.
                        ChangeHistoryComparisonResult result = findUniqueEntriesInChangeHistories(new LocalComponentData(replacedNode, null, rtc),
                                                                                                  new LocalComponentData(replacedWithNode, null, rtc),
                                                                                                  0);
                        for (ChangeSetHandle changeSet : result.getOutgoingChangeSets()) {
                            if (outgoingIds.contains(changeSet.getItemId())) {
                                return true;
                            }
                        }
                    }
                }
                
                // When next is null the loop ends, and with no dropped change set found the method
                // returns false.
                previous = next;
            }
            
            return false;
        } finally {
            basisIterator.close();
        }
    }
    
    /**
     * Determines the delta between two change histories
     *
     * @see {@link IChangeHistoryData}
     * @see {@link LocalComponentData}
     * @param localHistory
     * @param remoteHistory
     * @param flags
     * @return - A change history comparison result.
     * @throws TeamRepositoryException
     */
    public static ChangeHistoryComparisonResult findUniqueEntriesInChangeHistories(IChangeHistoryData localHistory,
                                                                                   IChangeHistoryData remoteHistory,
                                                                                   int flags)
                                                                                                        throws TeamRepositoryException {
        // All comparison work happens in populate; the flags are passed through unchanged.
        ChangeHistoryComparisonResult result = new ChangeHistoryComparisonResult();
        result.populate(localHistory, remoteHistory, flags);
        return result;
    }
    
    /**
     * Gets the handle for the provided change history, and each change history prior to that one, and returns 
     * the list of handles.
     * The list is ordered from most recent to oldest
     * @throws TeamRepositoryException
     * 
     */
    public static List<ChangeHistoryHandle> getHistoryAndAllPredecessorHandles(ChangeHistoryHandle chHandle, ScmTransactionContext rtc) 
            throws TeamRepositoryException {

       ChangeHistory changeHistory = rtc.fetchLatest(chHandle);
       
       // A non-empty cached list is returned as is, without walking any predecessors.
       List<ChangeHistoryHandle> result = changeHistory.getCachedAllPrevious();
       if(result != null && result.size() != 0) {
    	   return result;
       } else {
    	   List<ChangeHistoryHandle> predecessors = new ArrayList<ChangeHistoryHandle>();
    	   // Predecessors are looked up only among change histories modified in the current
    	   // transaction; the walk stops at the first previous handle not found there.
    	   if (changeHistory.getPrevious() != null) {
    		   // look up predecessors among the change histories modified in this transaction
    		   Map<UUID, ? extends IItemHandle> modified = rtc.getModifiedItems(ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getChangeHistory()));
    		   
    		   while (true) {

    			   // The map is keyed by item id, so each step follows one previous link, e.g. H3
    			   // to H2 to H1 collects H2 then H1 when both were modified in this transaction.
    			   ChangeHistory previous = (ChangeHistory)modified.get(changeHistory.getPrevious().getItemId());
    			   
    			   if (previous != null) {
    				   changeHistory = previous;
    				   predecessors.add(previous);
    				   if (previous.getPrevious() != null) {
    					   continue;
    				   }
    			   }

    			   if (changeHistory.getPrevious() != null) {
    				   ChangeHistoryHandle[] previous1;
    				   previous1 = new ChangeHistoryHandle[0];
    				   predecessors.addAll(Arrays.asList(previous1));
    			   }
    			   break;

    		   }
    	   } else {
    		   predecessors = Collections.emptyList();
    	   }
    	   // The result always starts with the handle passed in, is followed by the collected
    	   // predecessors most recent first, and cannot be modified by callers.
    	   result = new ArrayList<ChangeHistoryHandle>(1+predecessors.size());
    	   result.add(chHandle);
    	   result.addAll(predecessors);
    	   result = Collections.unmodifiableList(result);

    	   return result;
       }
    }

    /**
     * Gets the change history for the provided componentEntry, and then the change history for every change history prior to that one, and returns 
     * the list of handles, most recent first. The list is cached on the change history.
     * 
     * @throws TeamRepositoryException
     * 
     */
    public static List<ChangeHistoryHandle> getHistoryAndAllPredecessorHandles(ComponentEntry ce, ScmTransactionContext rtc) throws TeamRepositoryException {
    	// Registers the component entry's change history as a time dependency of the transaction
    	// before the history is read.
    	rtc.addChangeHistoryTimeDependency(ce);
        ChangeHistory history = rtc.fetchLatest(ce.getChangehistory());

        // A non-empty cached chain is returned straight away; on a miss the chain is computed from
        // the fetched history.
        if (!history.getCachedAllPrevious().isEmpty()) {
            return history.getCachedAllPrevious();
        }

        List<ChangeHistoryHandle> result = getHistoryAndAllPredecessorHandles(history, rtc);
        
            // The computed chain is written to the transaction's working copy of the history,
            // replacing any earlier cache content there.
            ChangeHistory changeHistory = (ChangeHistory)rtc.getWorkingCopy(history);
            changeHistory.getCachedAllPrevious().clear();
            changeHistory.getCachedAllPrevious().addAll(result);
        return result;
    }

    /**
     * Resolves either a workspace or a baseline to a change history chain; any other context type
     * is logged and rejected with InternalRepositoryException.
     */
    public static List<ChangeHistoryHandle> getHistoryAndAllPredecessorHandles(IContextHandle workspaceOrBaselineHandle,
                                                                               IComponentHandle component,
                                                                               ScmTransactionContext rtc)
                                                                                                        throws TeamRepositoryException {
        if (workspaceOrBaselineHandle instanceof IWorkspaceHandle) {
            ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace((IWorkspaceHandle)workspaceOrBaselineHandle,
                                                                                         component, rtc);
            // A component missing from the workspace is reported through
            // ComponentUtils.throwNotInWorkspaceException.
            if (ce == null) {
                ComponentUtils.throwNotInWorkspaceException(component, rtc);
            }
            return ChangeHistoryUtils.getHistoryAndAllPredecessorHandles(ce, rtc);
        } else if (workspaceOrBaselineHandle instanceof IBaselineHandle) {
            // A baseline's chain starts at the history stored on the baseline itself, and nothing
            // is cached for it.
            ChangeHistoryHandle historyHandle = rtc.fetchLatest((IBaselineHandle)workspaceOrBaselineHandle).getHistory();
            return ChangeHistoryUtils.getHistoryAndAllPredecessorHandles(historyHandle, rtc);
        } else {
            InternalRepositoryException ire = new InternalRepositoryException("Expected either a workspace or baseline handle");
            rtc.getLog().error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        }
    }
    
    /**
     * Tests whether the change set occurs anywhere in the graph node history of the historic
     * entry's node.
     */
    private static boolean contains(HistoricEntry he, IChangeSetHandle cs, ScmTransactionContext stc)
    																throws TeamRepositoryException {
    	return contains(he.getGraphNodeId(), cs, stc);
    }

    private static boolean contains(String hgnHash, IChangeSetHandle cs, ScmTransactionContext stc)
    																throws TeamRepositoryException {
    	// Scans the whole history from hgnHash with a fetch hint of 2048, comparing item ids; a
    	// match stops at once, otherwise the result is false after the iterator is exhausted.
    	ScmIterator<HistoryGraphNode> iterator = stc.getHistoryGraphNodeIterator(hgnHash);
    	try {
    		while (iterator.hasNext(2048)) {
    			HistoryGraphNode node = iterator.next(2048);
    			if (node.getChangeSetHandle().sameItemId(cs)) {
    				return true;
    			}
    		}
    	} finally {
    		iterator.close();
    	}
    	return false;
    }

    /**
     * Entries for change sets in hgn's history that are absent from the history of he's graph
     * node.
     */
    private static List<ChangeHistoryEntry> diffCurrentWithHistory(HistoryGraphNode hgn, HistoricEntry he,
    																ScmTransactionContext stc)
    	    														throws TeamRepositoryException {
    	return diff(hgn.getHashIdentifier(), he.getGraphNodeId(), stc);
    }

    /**
     * Walks both graph node histories down by rank and returns entries for the change sets
     * found only in the recent history.
     */
    private static List<ChangeHistoryEntry> diff(String recent, String older,
    										   	 ScmTransactionContext stc)
    													throws TeamRepositoryException {
    	Collection<IChangeSetHandle> aCS = new HashSet<IChangeSetHandle>();
    	Collection<IChangeSetHandle> bCS = new HashSet<IChangeSetHandle>();
    	ScmIterator<HistoryGraphNode> a = null;
    	ScmIterator<HistoryGraphNode> b = null;
    	try {
    		a = stc.getHistoryGraphNodeIterator(recent);
    		b = stc.getHistoryGraphNodeIterator(older);
    		// Each walk starts at its own newest node and is expected to yield at least that node.
    		HistoryGraphNode bNode = b.next(1);
    		HistoryGraphNode aNode = a.next(1);
    		// Merge by rank: the side with the higher rank steps down alone; on equal ranks
    		// identical ids mean the shared node was reached, while different ids step both sides
    		// down by one.
    		while (aNode != null || bNode != null) {
    			if (bNode == null || (aNode != null && aNode.getRank() > bNode.getRank())) {
    				// The hint is the number of nodes a needs to reach b's rank, capped at 2048;
    				// e.g. a at rank 10 and b at rank 4 gives 7, and with b exhausted it is a's
    				// whole rank.
    				long max = Math.min(2048, bNode == null ? aNode.getRank() : aNode.getRank() - bNode.getRank() + 1);
    				aCS.add(aNode.getChangeSetHandle());
    				aNode = a.hasNext((int)max) ? a.next((int)max) : null;
    			} else if (aNode == null || aNode.getRank() < bNode.getRank()) {
    				long max = Math.min(2048, aNode == null ? bNode.getRank() : bNode.getRank() - aNode.getRank() + 1);
    				bCS.add(bNode.getChangeSetHandle());
    				bNode = b.hasNext((int)max) ? b.next((int)max) : null;
    			} else if (aNode.getRank() == bNode.getRank()) {
    				// From a shared node downward both histories are identical, so nothing below
    				// it can differ.
    				if (aNode.getId().equals(bNode.getId())) {
    					break;
    				}
    				aCS.add(aNode.getChangeSetHandle());
    				aNode = a.hasNext(1) ? a.next(1) : null;
    				bCS.add(bNode.getChangeSetHandle());
    				bNode = b.hasNext(1) ? b.next(1) : null;
    			}
    		}
    	} finally {
    		if (a != null) {
    			try {
    				// A failure closing one iterator is ignored so that the other iterator is
    				// still closed.
    				a.close();
    			} catch (TeamRepositoryException e) {}
    		}
    		if (b != null) {
    			try {
    				b.close();
    			} catch (TeamRepositoryException e) {}
    		}
    	}
    	// Change sets reached by both walks are removed; e.g. recent ranks 5, 4, 3 and older rank
    	// 3 sharing the node at rank 3 leave only the change sets of ranks 5 and 4.
    	aCS.removeAll(bCS);
    	// HashSet iteration means the returned entries follow no particular order.
    	List<ChangeSetHandle> changes = new ArrayList<ChangeSetHandle>();
    	for(Iterator<IChangeSetHandle> iter = aCS.iterator(); iter.hasNext();) {
    		changes.add((ChangeSetHandle)iter.next());
    	}
    	// Null nodes and pair mean each entry takes its change set's author and last updated date.
    	return createHistoryEntries(changes, null, null, stc);
    }

    /**
     * Finds the change history entries that were brought into the workspace component together
     * with the given change set.
     */
    public static List<ChangeHistoryEntry> getRelatedChangeEntries(IWorkspaceHandle ws, IComponentHandle component,
    																HistoryGraphNode hgn, IChangeSetHandle cs,
    																ScmTransactionContext stc)
    																throws TeamRepositoryException {
    	// Fast path: when the change set is in the current history but missing from the historic
    	// entry fetched with index Long.MAX_VALUE, the related entries are those the current node
    	// has beyond that entry's node.
    	if (contains(hgn.getHashIdentifier(), cs, stc)) {
    		HistoricEntry he = stc.fetchHistoricEntry(ws, component, Long.MAX_VALUE);
    		if (he != null && !contains(he, cs, stc)) {
    			return diffCurrentWithHistory(hgn, he, stc);
    		}
    	}
    	// Otherwise historic entries are scanned in iterator order until one lacks the change set;
    	// firstFound ends as the last entry that still had it.
    	ScmIterator<HistoricEntry> iterator = stc.getHistoricEntryIterator(ws, component);
    	String newNode = null;
    	HistoricEntry firstFound = null;
    	String oldNode = null;
    	HistoricEntry previous = null;
    	try {
    		// walk back until the first historic entry that no longer contains the change set
    		while (iterator.hasNext(2048)) {
    			previous = iterator.next(2048);
    			if (!contains(previous, cs, stc)) {
    				break;
    			}
    			firstFound = previous;
    		}
    	} finally {
    		if (iterator != null) {
    			try {
    				iterator.close();
    			} catch (TeamRepositoryException e) {}
    		}
    	}
    	// Both ends are required: if the first entry already lacks the change set firstFound is
    	// null, and with no entries previous is null; either way the result is empty.
    	newNode = firstFound == null ? null : firstFound.getGraphNodeId();
    	oldNode = previous == null ? null : previous.getGraphNodeId();
    	if (oldNode != null && newNode != null) {
    		// Entries for change sets in firstFound's node history but not in the history of the
    		// first entry without the change set; if every entry had it, both ends are the same
    		// node and the diff is empty.
    		return diff(newNode, oldNode, stc);
    	}
    	return Collections.emptyList();
    }
    
    /**
     * Holds a baseline handle with a date in final fields; instances are ordered by
     * BASELINE_DATE_CMP.
     */
    public static class BaselineDate {
        public final IBaselineHandle baseline;
        public final Date date;
        
        public BaselineDate(IBaselineHandle baseline, Date date) {
            this.baseline = baseline;
            this.date = date;
        }
    }
    
    /**
     * Adds no state; the subtype itself separates these values from BaselineDateAsBasis.
     */
    public static class BaselineDateInHistory extends BaselineDate {
        public BaselineDateInHistory(IBaselineHandle baseline, Date date) {
            super(baseline, date);
        }
    }

    public static class BaselineDateAsBasis extends BaselineDate {
        public final long idx;
        
        public BaselineDateAsBasis(IBaselineHandle baseline, Date date, long idx) {
            super(baseline, date);
            this.idx = idx;
        }
    }

    public static final Comparator<BaselineDate> BASELINE_DATE_CMP = new Comparator<BaselineDate>() {
        @Override
        public int compare(BaselineDate o1, BaselineDate o2) {
            // The arguments are swapped, so later dates sort first and equal dates compare as 0.
            return o2.date.compareTo(o1.date);
        }
    };
    
    /**
     * Maps each requested index to a basis: an index takes the basis of the last basis entry read
     * at or below it, and the component's current index past all entries takes ce.getBasis().
     */
    public static Map<Long, IBaselineHandle> getBaselinesFromHistory(ComponentEntry ce, Collection<Long> historyIndices, final ScmTransactionContext rtc)
                                                                     throws TeamRepositoryException {
        
        // Null or empty input yields an immutable empty map without any repository access.
        if (historyIndices == null || historyIndices.size() == 0) {
            return Collections.emptyMap();
        }

        ArrayList<Long> sortedIndices = new ArrayList<Long>(historyIndices);
        Collections.sort(sortedIndices);
        // Indices must lie between 0 and the component entry's current historic index inclusive;
        // anything else is an IllegalArgumentException.
        if (sortedIndices.get(0) < 0 || sortedIndices.get(sortedIndices.size() - 1) > ce.getHistoricEntryIndex()) {
            throw new IllegalArgumentException();
        }
        
        // Declared final so the anonymous batching iterator below can capture it.
        final long startingIdx;
        
        ScmIterator<HistoricEntry> entries = rtc.getScmMediator()
                                                .getHistoricBasisIterator(ce.getWorkspace().getItemId(),
                                                                          ce.getComponent().getItemId(),
                                                                          sortedIndices.get(0).longValue(),
                                                                          Direction.DESCENDING,
                                                                          1);
        try {
            // The first entry the descending iterator yields from the smallest requested index
            // sets where the ascending walk begins; with none, the walk begins at index 0.
            if (entries.hasNext(1)) {
                HistoricEntry last = entries.next(1);
                startingIdx = last.getIndex();
            } else {
                startingIdx = 0;
            }
        } finally {
            entries.close();
        }
        
        Map<Long, IBaselineHandle> result = new HashMap<Long, IBaselineHandle>(historyIndices.size());
        
        HistoricEntry entry = null;
        HistoricEntry nextEntry = null;
        // Refetches in batches of 2048, each batch resuming just after the index of the last entry
        // returned, so the walk is not limited to one batch.
        entries = new BatchingScmIterator<HistoricEntry>() {
            @Override
            protected ScmIterator<HistoricEntry> getIterator(HistoricEntry lastItem) throws TeamRepositoryException {
                long start = lastItem != null ? lastItem.getIndex() + 1 : startingIdx;
                return rtc.getScmMediator()
                          .getHistoricBasisIterator(ce.getWorkspace().getItemId(),
                                                    ce.getComponent().getItemId(),
                                                    start,
                                                    Direction.ASCENDING,
                                                    2048);
            }
        };
        try {
            // The read hint starts at the number of requested indices and drops by one for each
            // entry read.
            int max = historyIndices.size();
            if (entries.hasNext(max)) {
                entry = entries.next(max--);
            }
            Iterator<Long> iterator = sortedIndices.iterator();
            long idx = iterator.next().longValue();
            // Each entry covers indices from its own index up to, but not including, the next
            // entry's index; after the last entry the range ends at the component's current
            // historic index.
            if (entry != null) {
                while (entry != null) {
                    nextEntry = entries.hasNext(max) ? entries.next(max--) : null;
                    long nextIdx = nextEntry != null ? nextEntry.getIndex() : ce.getHistoricEntryIndex();
                    if (idx < nextIdx || (nextEntry == null)) {
                        IBaselineHandle basisHandle = null;
                        if (idx < nextIdx) {
                            basisHandle = (IBaselineHandle)Baseline.ITEM_TYPE.createItemHandle(entry.getBasisId(), null);
                        } else {
                            // Only the component's current historic index may lie at or past the
                            // end of the last range; it takes the component's current basis.
                            if (nextEntry == null && ce.getHistoricEntryIndex() == idx) {
                                basisHandle = ce.getBasis();
                            } else {
                                throw new IllegalStateException();
                            }
                        }
                        // Example: basis entries at 0 (B0) and 5 (B5), current index 8 with basis
                        // Bc, indices {2, 6, 8}: 2 maps to B0; on the next entry 6 maps to B5, and
                        // 8, past the last entry, maps to Bc.
                        result.put(idx, basisHandle);
                        if (iterator.hasNext()) {
                            idx = iterator.next().longValue();
                        } else {
                            idx = -1;
                        }
                        // With no further entry, every remaining index falls into the last range;
                        // the component's current index takes its current basis, as above.
                        while ((idx < nextIdx || (idx >= nextIdx && nextEntry == null)) && idx != -1) {
                            result.put(idx, idx < nextIdx ? basisHandle : ce.getBasis());
                            if (iterator.hasNext()) {
                                idx = iterator.next().longValue();
                            } else {
                                idx = -1;
                            }
                        } 
                        // All requested indices are mapped, so the remaining entries are not read.
                        if (idx == -1) {
                            break;
                        }
                    }
                    // An index beyond the current range stays pending while the walk moves on to
                    // the next entry's range.
                    entry = nextEntry;
                }
            } else {
                // With no basis entries at all, only index 0 is accepted, and it maps to the
                // current basis.
                if (idx == 0) {
                    result.put(idx, ce.getBasis());
                } else {
                    throw new IllegalStateException();
                }
            }
        } finally {
            entries.close();
        }
        
        return result;
    }
}
