/*
 * Walks the baselines that lie on a component's history graph chain, one block at a time, starting
 * from a baseline's node or a component entry's node. The first hasNext call runs initialize,
 * which loads the baselines of the starting node. Each later refill opens a graph node iterator at
 * lastHashProcessed and collects up to the provider's block size of following nodes. It then
 * fetches those nodes' baselines in chain order and wraps each with its creation date. The shared
 * fields it and lastHashProcessed carry the position between calls, and next must follow a true
 * hasNext.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Iterates over the baselines that share the same history graph node with the given baseline
 * or graph node.
 * *Does not include the given baseline!*
 * The baselines are ordered following the history graph node's chain.
 *
 */
public class BaselineHistoryIterator implements Merger.ScmIterator<ChangeHistoryUtils.BaselineDateInHistory> {
    
    /**
     * Sentinel compared with equals, so it stays distinct from null, which marks a walk that has
     * ended or been closed.
     */
    private static final String UNINITIALIZED = "";
    /**
     * Current block of results; null means no block is loaded.
     */
    private Iterator<? extends ChangeHistoryUtils.BaselineDateInHistory> it;
    private final ScmTransactionContext rtc;
    /**
     * Hash of the last graph node walked, where the next refill starts.
     */
    private String lastHashProcessed = UNINITIALIZED;
    /**
     * Exactly one of these two is set, depending on the constructor used.
     */
    private Baseline initialBaseline = null;
    private String initialGraphNode = null;

    public BaselineHistoryIterator(Baseline baseline, ScmTransactionContext rtc) {
        this.rtc = rtc;
        initialBaseline = baseline;
    }

    public BaselineHistoryIterator(ComponentEntry ce, ScmTransactionContext rtc) {
        this.rtc = rtc;
        initialGraphNode = ce.getHistoryGraphNode();
    }
    
    /**
     * Builds the first block from the starting node alone and leaves lastHashProcessed at that
     * node, so the first refill starts from there.
     */
    private void initialize() throws TeamRepositoryException {
        final String node;
        if (initialBaseline != null) {
            node = initialBaseline.getHistoryGraphNode();
        } else {
            node = initialGraphNode;
        }
        
        final List<Baseline> baselines;
        // Handles of the starting node, in chain order.
        final List<BaselineHandle> handles = HistoryGraphUtil.findBaselinesOfGraphNode(node, rtc);
        if (initialBaseline != null) {
            // Stays empty if the initial baseline is absent from the node or is its last baseline;
            // hasNext then moves on to the following nodes.
            List<Baseline> b = Collections.emptyList();
            for (int i=0;i< handles.size();i++) {
                BaselineHandle bh = handles.get(i);
                if (bh.getItemId().equals(initialBaseline.getItemId())) {
                    // got it
                    if (i+1 < handles.size()) {
                        // the baselines after the initial one follow it in the history chain
                        b = rtc.fetchLatest(handles.subList(i+1, handles.size()));
                    }
                    break;
                }
            }
            baselines = b;
        } else {
            baselines = rtc.fetchLatest(handles);
        }
        final List<ChangeHistoryUtils.BaselineDateInHistory> nextBlock = new ArrayList<ChangeHistoryUtils.BaselineDateInHistory>(baselines.size());
        for (Baseline b : baselines) {
            nextBlock.add(new ChangeHistoryUtils.BaselineDateInHistory((IBaselineHandle) b.getItemHandle(), b.getCreationDate()));
        }
        lastHashProcessed = node;
        it = nextBlock.iterator();
    }
    
    
    /**
     * {@inheritDoc}
     */
    public boolean hasNext(int desiredMax) throws TeamRepositoryException {
        // Because close and the end of the chain set lastHashProcessed to null, this never
        // reinitializes a finished iterator.
        if (it == null && UNINITIALIZED.equals(lastHashProcessed)) {
            // first time, we initialize
            initialize();
        }
        
        if (it != null) {
            if (it.hasNext()) {
                return true;
            } else {
                // Drops the spent block so a refill happens below.
                it = null;
            }
        }
        if (lastHashProcessed == null) {
            // nothing more to process, no more baselines available
            return false;
        }
        // Each refill walks at most blockSize graph nodes, so it is bounded by the database
        // block size.
        final int blockSize = ((IRdbRepositoryDataMediator) rtc.getMediator()).getProvider().getBlockSize();
        
        // will store the last "node" identifiers to consider
        final List<String> graphNodeIds = new ArrayList<String>(blockSize);
        
        // The iterator starts at lastHashProcessed itself, which has already been handled and is
        // skipped next.
        final Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(lastHashProcessed);
        try {
            boolean got = false;
            // Used only as the max hint while probing for the first two nodes.
            final int DEFAULT_MAX = 2048;
            if (iterator.hasNext(DEFAULT_MAX)) {
                // skip itself
                iterator.next(DEFAULT_MAX);
                got = true;
            } 
            // A chain holding only the current node ends the walk.
            if (!got || !iterator.hasNext(DEFAULT_MAX)) {
                // no more baselines
                lastHashProcessed = null;
            } else {
                // The remaining quota is passed as desiredMax; with blockSize 100, after 30 nodes
                // it asks for 70. lastHashProcessed ends on the last node walked.
                for (int i = 0;i < blockSize && iterator.hasNext(blockSize - i);i++) {
                    final HistoryGraphNode current = iterator.next(blockSize - i);
                    lastHashProcessed = current.getHashIdentifier();
                    graphNodeIds.add(lastHashProcessed);
                }
            }
        } finally {
            // Closed in finally so the graph iterator is released even when a step throws.
            iterator.close();
        }
        final Map<String, List<BaselineHandle>> baselineMap = HistoryGraphUtil.findBaselinesOfGraphNodes(graphNodeIds, rtc);
        final List<BaselineHandle> toFetch = new ArrayList<BaselineHandle>(blockSize);
        // Walks graphNodeIds rather than the map so baselines keep chain order; nodes without
        // baselines give null and are skipped.
        for (int i=0;i < graphNodeIds.size();i++) {
            final List<BaselineHandle> b = baselineMap.get(graphNodeIds.get(i));
            if (b != null) {
                toFetch.addAll(b);
            }
        }
        
        final List<Baseline> baselines;
        final int toFetchSize = toFetch.size();
        // Fetches in slices of 2048; for 5000 handles the slices are 0–2048, 2048–4096 and
        // 4096–5000, with left falling 5000, 2952, 904, 0.
        if (toFetchSize > 2048) {
            baselines = new ArrayList<Baseline>(toFetchSize);
            int left = toFetchSize;
            int i = 0;
            while (left > 0) {
                final int from = i*2048;
                final int size = Math.min(2048, left);
                final List<Baseline> fetched = rtc.fetchLatest(toFetch.subList(from, from + size));
                baselines.addAll(fetched);
                left -= size;
                ++i;
            }
        } else {
            baselines = rtc.fetchLatest(toFetch);
        }
        
        final List<ChangeHistoryUtils.BaselineDateInHistory> nextBlock = new ArrayList<ChangeHistoryUtils.BaselineDateInHistory>(baselines.size());
        for (Baseline b : baselines) {
            nextBlock.add(new ChangeHistoryUtils.BaselineDateInHistory((IBaselineHandle) b.getItemHandle(), b.getCreationDate()));
        }
        it = nextBlock.iterator();
        // A block can be empty when the walked nodes carry no baselines; the walk then continues
        // from lastHashProcessed until a baseline is found or the chain ends.
        return it.hasNext() || hasNext(desiredMax);
    }

    
    /**
     * {@inheritDoc}
     */
    public ChangeHistoryUtils.BaselineDateInHistory next(int max) throws TeamRepositoryException {
        // Only the first block is built here; later blocks are loaded only by hasNext.
        if (it == null) {
            // should not happen
            initialize();
        }
        // Throws NoSuchElementException once the loaded block is used up.
        return it.next();
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws TeamRepositoryException {
        // Nulling both fields makes every later hasNext return false without reinitializing.
        it = null;
        lastHashProcessed = null;
    }
}
