package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ChangeSetAlreadyInHistoryException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.dto2.GapFillingChangeSetsReport;
import com.ibm.team.scm.common.internal.dto2.GapFillingChangeSetsReportList;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphNodeCache;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This operation finds the change sets in the "gap" between a (set of) specific
 * changes sets and the current state of a component in a workspace.
 * <p>
 * <em>Input
 * <ul>
 * <li>workspace</li>
 * <li>L1-to-LN change sets</li>
 * </ul>
 * </em>
 * <p>
 * <em>Output
 * <ul>
 * <li>List of component entries together with a list of change sets that fill
 * the gap between current state and target state</li>
 * </ul>
 * </em>
 * <p>
 * <em>Cases</em>
 * <ul>
 * <li>The target state is in the history (because of fast forward or merge)
 * <img src="doc-
 * files/findGapChangeSetOp1.gif">
 * <p>
 * <ul>
 * <li>The target state is NOT in the history (because of rebase)
 * <img src="doc-
 * files/findGapChangeSetOp2.gif">
 * <p>
 * We approximate the gap change sets by: <br>
 * ABCDE - EFGH + Set[CD] = Set[EFGH]
 * </ul>
 */
public class FindGapFillingChangeSetsOperation extends ScmServiceOperation {

    
    /**
     * Associates the component entry with the change sets on that component
     */
    private class PerComponentChangeSets {

        /**
         * The (shallow) component entry
         */
        public ComponentEntry component;
        

        /**
         * Map of item ids of change sets to the original change sets
         */
        public Map<UUID,IChangeSetHandle> changes;

        /* (non-Javadoc) @see java.lang.Object#toString() */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Component item id: ").append(component.getComponent().getItemId()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            builder.append("Changes: {\n"); //$NON-NLS-1$
            for (UUID uuid : changes.keySet()) {
                builder.append("change set item id: ").append(uuid.getUuidValue()).append(",\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            builder.append("}\n"); //$NON-NLS-1$
            return builder.toString();
        }
    }

    private IWorkspaceHandle workspace;
    private List<IChangeSetHandle> changeSetHandles;

    /** map of component item ids to the change sets to accept on that component */
    private Map<UUID,PerComponentChangeSets> componentAndChangeSets = new HashMap<UUID, FindGapFillingChangeSetsOperation.PerComponentChangeSets>(); 

    /**
     * Created lazily through getLog.
     */
    private transient Log log;

    /**
     * Constructor
     * 
     * @param rtc
     *            scm transaction context
     * @param workspaceHandle
     *            workspace handle
     * @param changeSetsToAccept
     *            all change sets that need to be accepted
     */
    public FindGapFillingChangeSetsOperation(ScmTransactionContext rtc, IWorkspaceHandle workspaceHandle, IChangeSetHandle[] changeSetsToAccept) {
        super(rtc);
        this.workspace = workspaceHandle;
        // Fixed-size list view of the caller's array; it is not changed here.
        this.changeSetHandles = Arrays.asList(changeSetsToAccept);
    }

    /* (non-Javadoc) @see com.ibm.team.scm.service.internal.operations.ScmServiceOperation#run(com.ibm.team.scm.common.IRepositoryProgressMonitorHandle) */
    @Override
    public IGapFillingChangeSetsReportList run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("\nEntering com.ibm.team.scm.service.internal.operations.FindGapFillingChangeSetsOperation.run(IRepositoryProgressMonitorHandle)\n"); //$NON-NLS-1$
        }
        checkInput();
        rtc.checkCancelled(monitor);
        GapFillingChangeSetsReportList result = ScmDto2Factory.eINSTANCE.createGapFillingChangeSetsReportList();


        // One report per component that the requested change sets belong to. Map iteration order
        // means report order is not defined.
        for (PerComponentChangeSets association : componentAndChangeSets.values()) {
            IChangeSetHandle[] changes = internalRun(association, monitor);
            IComponentHandle component = association.component.getComponent();
            GapFillingChangeSetsReport report = ScmDto2Factory.eINSTANCE.createGapFillingChangeSetsReport();
            report.setComponent(component);
            report.getChangeSets().addAll(Arrays.asList(changes));
            result.getReports().add(report);
        }

        if (getLog().isDebugEnabled()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Reports:\n"); //$NON-NLS-1$
            for (GapFillingChangeSetsReport report : result.getReports()) {
                builder.append("Component: ").append(report.getComponent().getItemId().getUuidValue()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                builder.append("Change sets: {\n"); //$NON-NLS-1$
                for (IChangeSetHandle handle : report.getChangeSets()) {
                    builder.append(handle.getItemId().getUuidValue()).append(",\n"); //$NON-NLS-1$
                }
                builder.append("}\n"); //$NON-NLS-1$
            }
            builder.append("Exiting com.ibm.team.scm.service.internal.operations.FindGapFillingChangeSetsOperation.run(IRepositoryProgressMonitorHandle)\n"); //$NON-NLS-1$
            getLog().debug(builder.toString());
            return result;
        }
        
        return result;
    }

    /**
     * @param association
     *            component entry with the change sets on that component, not null
     * @param monitor
     *            progress monitor
     * @return change sets filling the gap in the selected component, never null, may be empty
     * @throws TeamRepositoryException
     */
    private IChangeSetHandle[] internalRun(PerComponentChangeSets association, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        Set<UUID> changeSetIds = association.changes.keySet();
        // fetch closed change sets and retrieve HGNs for them
        List<IChangeSetHandle> componentChangeSets = new ArrayList<IChangeSetHandle>();
        for (IChangeSetHandle handle : changeSetHandles) {
            if (changeSetIds.contains(handle.getItemId())) {
                componentChangeSets.add(handle);
            }
        }
        List<HistoryGraphNode> graphNodes = rtc.getGraphNodesForClosedChangeSets(componentChangeSets);
        // Fewer graph nodes than requested change sets means some of them are not closed. The
        // result is then an empty gap, not an error.
        if (graphNodes.size() < association.changes.size()) {
            return new IChangeSetHandle[0];
        }

        
        TreeSet<HistoryGraphNode> sortedByRank = new TreeSet<HistoryGraphNode>(new HistoryGraphUtil.HistoryGraphNodeRankComparator(false));
        sortedByRank.addAll(graphNodes);
        HistoryGraphNode targetNode = rtc.fetchHistoryGraphNode(association.component.getHistoryGraphNode());

        // This checks only the requested nodes ranked at or below the component's current node,
        // because a node ranked higher cannot be in that history.
        verifyNotInHistory(sortedByRank.headSet(targetNode, true), targetNode);
        
        rtc.checkCancelled(monitor);

        // use this cache to improve the query
        long smallestRank = sortedByRank.first().getRank();
        // Every requested change set must be an ancestor of the magic node, and ancestors rank
        // lower. So the first size-1 nodes in ascending rank cannot contain all the others, and
        // they are skipped without a graph walk.
        int nodesToSkip = association.changes.size()-1;
        HistoryGraphNodeCache cache = new HistoryGraphNodeCache();
        HistoryGraphNode magicNode = null;
        Iterator<HistoryGraphNode> ascendingRankIterator = sortedByRank.iterator();
        while (ascendingRankIterator.hasNext()) {
            final HistoryGraphNode hgn = ascendingRankIterator.next();
            if (nodesToSkip-- > 0) {
                continue; //skip over the first "#changesets-1" nodes
            }
            
            rtc.checkCancelled(monitor);
            Set<UUID> found = HistoryGraphUtil.findHGNsForIterator(new Merger.ScmIteratorProvider<HistoryGraphNode>() {

                public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException {
                    // The walk is bounded below by the smallest requested rank, because no
                    // requested change set can be found deeper than that.
                    return HistoryGraphUtil.getIterator(hgn, smallestRank, rtc);
                }
            }, changeSetIds, cache);
            // The first node whose history holds exactly the requested change sets is the
            // lowest-ranked one that reaches them all. Gap finding starts there.
            if (found.equals(changeSetIds)) {
                magicNode = hgn;
                break;
            }
        }

        if (magicNode == null) {
            return new IChangeSetHandle[0];
        }
        List<IChangeSetHandle> changes = findGapChangeSets(magicNode, targetNode, monitor);
        rtc.checkCancelled(monitor);
        return reverseAndFilterChangeSets(association.changes.keySet(), changes);
    }

    /**
     * Finds all change sets starting from magic node to target node
     * 
     * @param magicNode
     *            the history graph node that contains the change sets specified
     * @param targetNode
     *            the history graph node that is closest to the current state of the component
     * @param monitor
     *            progress monitor
     * @return list of change sets between magic and target nodes
     * @throws TeamRepositoryException
     */
    private List<IChangeSetHandle> findGapChangeSets(HistoryGraphNode magicNode, HistoryGraphNode targetNode, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Ranks increase along history, so this is how many generations the magic node sits above
        // the target node. The cast assumes it fits in an int.
        int difference = (int) (magicNode.getRank() - targetNode.getRank());
        List<IChangeSetHandle> results = new ArrayList<IChangeSetHandle>();
        Merger.ScmIterator<HistoryGraphNode> gapIterator = null;
        Merger.ScmIterator<HistoryGraphNode> targetIterator = null;
        try {
            HistoryGraphNode gapNode = magicNode;
            gapIterator = rtc.getHistoryGraphNodeIterator(magicNode.getHashIdentifier());
            // Walks back from the magic node by the rank difference, so after this loop gapNode
            // has about the same rank as targetNode. When the magic node ranks at or below the
            // target, difference is zero or negative and nothing is collected.
            while (difference>0 && gapIterator.hasNext(difference)) {
                gapNode = gapIterator.next(difference--);
                results.add(gapNode.getChangeSetHandle());
            }
            
            rtc.checkCancelled(monitor);
            
            List<UUID> targetChanges = new ArrayList<UUID>();
            targetIterator = rtc.getHistoryGraphNodeIterator(targetNode.getHashIdentifier());
            // The leftover difference is zero or negative here. Negating it lets the target side
            // walk down by however far the target ranks above the magic node, so both cursors end
            // up at about the same rank.
            difference *= -1;
            while (difference>0 && targetIterator.hasNext(difference)) {
                targetNode = targetIterator.next(difference--);
                targetChanges.add(targetNode.getChangeSetHandle().getItemId());
            }
            
            // fast-forward path
            if (targetNode.getHashIdentifier().equals(gapNode.getHashIdentifier())) {
                remove(results, targetChanges);
                // TODO Now what? need to handle merge situation, gap-change sets should
                // include all change sets from the branched out file on the ancestor path
                // up to the source change set of this branch
                results = results.subList(0, results.size()-1);
                return results;
            }
            
            rtc.checkCancelled(monitor);
            
            // TODO this is not safe, what if change set graph is corrupt
            final int BLOCK = 10;
            // Both histories now step back one node at a time until they meet at a common
            // ancestor. The loop stops when either iterator cannot yield BLOCK more nodes, and
            // that end throws IllegalStateException below.
            while(gapIterator.hasNext(BLOCK) && targetIterator.hasNext(BLOCK)) {
                gapNode = gapIterator.next(1);
                targetNode = targetIterator.next(1);
                targetChanges.add(targetNode.getChangeSetHandle().getItemId());
                
                // magic node found. Do some more cleanup and we are done
                if(gapNode.getHashIdentifier().equals(targetNode.getHashIdentifier())) {
                    remove(results, targetChanges);
                    //TODO Now what? need to handle merge situation, gap-change sets should
                    // include all change sets from the branched out file on the ancestor path
                    // up to the source change set of this branch
                    return results;
                }
                results.add(gapNode.getChangeSetHandle());
            }
        } finally {
            // Nested finally makes sure the target iterator is closed even if closing the gap
            // iterator throws.
            try {
                close(gapIterator);
            } finally {
                close(targetIterator);
            }
            
        }
        // should never get here
        throw new IllegalStateException();
    }
    
    /**
     * Each id matched removes one handle from source and is then consumed from idsToRemove, so
     * duplicate handles are each removed only while matching ids remain. Both lists are changed in
     * place.
     */
    private List<IChangeSetHandle> remove(List<IChangeSetHandle> source, List<UUID> idsToRemove) {
        if (!idsToRemove.isEmpty()) {
            Iterator<IChangeSetHandle> iter = source.iterator();
            while (iter.hasNext()) {
                IChangeSetHandle cs = iter.next();
                // Returns early once every id has been matched, so the rest of source is not
                // scanned.
                if (idsToRemove.isEmpty()) {
                    return source;
                }
                if (idsToRemove.contains(cs.getItemId())) {
                    iter.remove();
                    idsToRemove.remove(cs.getItemId());
                }
            }
            return source;
        }
        return source;
    }
    
    /**
     * Input is ordered newest first from the graph walk, and addFirst reverses it to oldest first.
     * A change set is kept only if it is a requested one, or it touches an item that a change set
     * seen earlier in that order touched. Each kept change set adds its items to the tracked set.
     */
    private IChangeSetHandle[] reverseAndFilterChangeSets(Collection<UUID> orig, List<IChangeSetHandle> changes) throws TeamRepositoryException {
        LinkedList<IChangeSetHandle> results = new LinkedList<IChangeSetHandle>();
        // Relatively dirty way to filter out some change sets by looking at which items they change. If
        // they change items that have already been seen we add their items to the change set, otherwise
        // we output and ignore. We can encounter out-of-order items if the two change sets being applied
        // merge after a fork. For most hierarchies, this should work out.
        Set<UUID> interestingItems = new HashSet<UUID>();
        int max = changes.size();
        for (int i = 0; i < max; ) {
            // Change sets are fetched in blocks of at most 2048, which keeps each fetch bounded
            // for long gaps.
            int top = Math.min(max, i + 2048);
            List<ChangeSet> fetched = rtc.fetchLatest(changes.subList(i, top));
            for (ChangeSet changeSet : fetched) {
                boolean interesting = false;
                List<UUID> changedItems = getChangedItemIds(changeSet);
                if (orig.contains(changeSet.getItemId())) {
                    interestingItems.addAll(changedItems);
                    interesting = true;
                } else {
                    // find items that we care about
                    for (UUID item : changedItems) {
                        if (interestingItems.contains(item)) {
                            interestingItems.addAll(changedItems);
                            interesting = true;
                            break;
                        }
                    }
                }
                
                if (interesting) {
                    // performance: readd should be cheap-ish since we're working with a linked list
                    results.addFirst(changeSet);
                    // test against max cap size for gap
                    if (results.size() > 512) {
                        String message = Messages.getString("FillGaps.GAP_TOO_LARGE"); //$NON-NLS-1$
                        throw new TeamRepositoryException(message);
                    }
                }
            }
            i = top;
        }
        
        return results.toArray(new IChangeSetHandle[results.size()]);
    }
    
    private Log getLog() {
        if (this.log == null) {
            this.log = LogFactory.getLog(FindGapFillingChangeSetsOperation.class);
        }

        return this.log;
    }
    
    private List<UUID> getChangedItemIds(ChangeSet changeSet) {
        ArrayList<UUID> items = new ArrayList<UUID>(changeSet.changes().size());
        for (IChange change : changeSet.changes()) {
            items.add(change.item().getItemId());
        }
        return items;
    }
    
    /**
     * Close failures are swallowed so a failing close cannot hide the result or exception of the
     * traversal. Null is accepted because iterators may not have been opened yet.
     */
    private void close(Merger.ScmIterator<HistoryGraphNode> iterator) {
        if (iterator != null) {
            try {
                iterator.close();
            } catch (TeamRepositoryException e) {
                // ignored
            }
        }
    }
    
    private void verifyNotInHistory(SortedSet<HistoryGraphNode> exclusions, HistoryGraphNode startingNode) throws TeamRepositoryException {
        if (exclusions.size() != 0) { 
            // if the largest one in the traversed set is smaller than the one that bounds our traversal, we
            // know it is not in there
            if (startingNode.getRank() >= exclusions.last().getRank()) {
                long smallest = exclusions.first().getRank();
                int numToCheck = (int) (startingNode.getRank() - smallest);
                Merger.ScmIterator<HistoryGraphNode> iterator = HistoryGraphUtil.getIterator(startingNode, smallest, rtc);
                try {
                    while (iterator.hasNext(numToCheck)) {
                        HistoryGraphNode node = iterator.next(numToCheck--);
                        // Any requested change set found in the current history makes the accept
                        // meaningless. The exception carries that change set's handle for the
                        // caller.
                        if (exclusions.contains(node)) {
                            String message = NLS.bind(Messages.getString("FindGapFillingChangeSetsOperation.alreadyInHistory"),  //$NON-NLS-1$
                                    node.getChangeSetId().getUuidValue());
                            ChangeSetAlreadyInHistoryException alreadyInHistory = new ChangeSetAlreadyInHistoryException(message);
                            alreadyInHistory.setData(node.getChangeSetHandle());
                            throw alreadyInHistory;
                        }
                    }
                } finally {
                    iterator.close();
                }
            }
        }
    }

    /**
     * Groups the requested change sets by component. It fails if any component has no entry in the
     * workspace, and keys each change set by item id, so duplicates collapse.
     */
    private void checkInput() throws TeamRepositoryException {
        ArrayList<IChangeSetHandle> csets = new ArrayList<IChangeSetHandle>(this.changeSetHandles);
        List<ChangeSet> fetched = rtc.fetchLatest(csets);
        for (ChangeSet cs : fetched) {
            IComponentHandle component = cs.getComponent();
            PerComponentChangeSets pccs = componentAndChangeSets.get(component.getItemId());
            if (pccs == null) {
                pccs = new PerComponentChangeSets();
                ComponentEntryHandle componentEntry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
                if (componentEntry == null) {
                    ComponentUtils.throwNotInWorkspaceException(component, rtc);
                }
                pccs.component = rtc.fetchLatest(componentEntry);
                pccs.changes = new HashMap<UUID, IChangeSetHandle>();
                componentAndChangeSets.put(component.getItemId(), pccs);
            }

            // The map keeps the original change set handle, and the key is the item id of the
            // fetched change set.
            pccs.changes.put(cs.getItemId(), cs.getOriginalChangeSet());

        }

        if (getLog().isDebugEnabled()) {
            getLog().debug("\nInput for com.ibm.team.scm.service.internal.operations.FindGapFillingChangeSetsOperation\n"); //$NON-NLS-1$
            getLog().debug(new StringBuilder("\n").append(componentAndChangeSets.toString()).append("\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
