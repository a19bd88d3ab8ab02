package com.ibm.team.scm.service.internal.utils.history;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VersionableHistoryImpl {

    /**
     * Internal auxiliary method.
     * @param toProcess   iterate over this list (process in as big chunks as
     *                    possible to avoiding running the query too many times).
     *                    When a wall is hit, stop processing. (stop midway through
     *                    this list if needed)
     */
    private static void processNodes(ArrayList < HistoryGraphNode > toProcess,
            Set<String> erasAlreadyEncountered,
            IVersionableHandle vh,
            int limit,
            List<HistoryGraphNode> result, ScmTransactionContext rtc) throws TeamRepositoryException {
        // collect the change set handles
        ArrayList < ChangeSetHandle > toFetch =
                new ArrayList < ChangeSetHandle > (toProcess.size());
        // toFetch is built but never read.
        for (HistoryGraphNode hgn : toProcess) {
            toFetch.add(hgn.getChangeSetHandle());
        }

        // iterate in order
        int size = toProcess.size();
        int remaining = limit - result.size();
        // Stops at the limit or at the first node whose era was already added. Nodes after that in
        // the batch are dropped.
        for (int i = 0; i != size && remaining > 0; i++, remaining--) {
            HistoryGraphNode hgn = toProcess.get(i);
            if (!erasAlreadyEncountered.add(hgn.getHashIdentifier())) {
                break; // stop the processing, this era was already encountered
            }
            result.add(hgn);
        }
    }

    /**
     * Collects up to limit history graph nodes affecting the versionable,
     * starting at the given node and stopping at an era already encountered.
     */
    public static void internalGetHistoryGraphNodes(String startingNode, 
            IVersionableHandle versionableHandle,
            int limit, List<HistoryGraphNode> result,
            Set<String> erasAlreadyEncountered, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // Nothing to do when the result is already at or above the limit.
        if (limit <= result.size()) {
            return; // BAIL, no point in continuing
        }

        int remaining = limit - result.size();

        /*
         * Iterate over the graph instead of collecting it into a list, since
         * the number of nodes that affect a given resource can be large.
         */
        ArrayList<HistoryGraphNode> toProcess = new ArrayList<HistoryGraphNode>();

        {
            // 0. Get iterator over change set eras that affect the resource
                Merger.ScmIterator < HistoryGraphNode >
                it = rtc.getGraphNodesAffectingVersionableItemsIterator(startingNode,
                        new IVersionableHandle[] { versionableHandle }, true);

            // 1. Collect all nodes that affect the resource
            try {
                while (it.hasNext(remaining)) {
                    HistoryGraphNode hgn = it.next(remaining);

                    // 1.1 check if we need to stop (recursion wall):
                    if (erasAlreadyEncountered.contains(hgn.getHashIdentifier())) {
                        // Stopping here leaves the queued batch for the trailing processNodes call.
                        break;
                    }
                    // 1.2 schedule to be processed:
                    toProcess.add(hgn);
                    // 1.3 do processing:
                    int size = toProcess.size();

                    // Flush when the batch reaches the remaining allowance or 2048 nodes, which
                    // bounds memory for large histories.
                    if (size < remaining && size < 2048) {
                        // process when we have enough nodes
                        // or when the batch is full
                        continue;
                    }
                    processNodes(toProcess,
                             erasAlreadyEncountered, 
                            versionableHandle, limit,  result, rtc);
                    toProcess.clear();

                    remaining = limit - result.size();
                } // while
            } finally {
                // 2. Close the iterator
                it.close();
            }
        }

        // Processes the partial final batch left after the iterator ends.
        if (!toProcess.isEmpty()) {
            processNodes(toProcess,
                     erasAlreadyEncountered,
                    versionableHandle, limit,  result, rtc);
        }
    }

}
