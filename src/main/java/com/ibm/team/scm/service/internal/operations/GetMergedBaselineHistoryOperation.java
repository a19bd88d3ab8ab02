/*
 * Returns one page of a component's baseline history in a workspace by merging two date-ordered
 * streams: baselines from the component's baseline history, and bases recorded in the workspace's
 * historic basis entries. run checks read access and caps the page size. It then rebuilds both
 * streams from the caller's resume marker, or from the component entry on a first call, and merges
 * them with ChangeHistoryUtils.BASELINE_DATE_CMP. It returns the baselines plus a new marker
 * holding the next historic entry index for the basis stream and the last non-basis baseline for
 * the baseline stream, so each stream resumes independently on the next call.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineHistoryIterator;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GetMergedBaselineHistoryOperation extends ScmServiceOperation {
    
    /**
     * Page size; run lowers it to 512 in place, so the field keeps the capped value afterwards.
     */
    private int max;
    /**
     * Resume marker from the caller, replaced by run with the marker it returns; null starts from
     * the newest history.
     */
    private MergedBaselinePositionMarker position;
    private IComponentHandle component;
    private IWorkspaceHandle workspace;

    /**
     * Turns one workspace component's historic basis entries into BaselineDateAsBasis items,
     * reading newest first from a given entry index in batches of up to 2048.
     */
    public static class BasisHistoryIterator implements Merger.ScmIterator<ChangeHistoryUtils.BaselineDateAsBasis> {
        
        private Merger.ScmIterator<HistoricEntry> it;
        
        public BasisHistoryIterator(final ScmTransactionContext stc, 
                final IWorkspaceHandle workspace, final IComponentHandle component, final long startAt) throws TeamRepositoryException {
            it = new Merger.BatchingScmIterator<HistoricEntry>() {

                @Override
                protected Merger.ScmIterator<HistoricEntry> getIterator(HistoricEntry lastItem) throws TeamRepositoryException {
                    // Each new batch starts one below the previous batch's last index, e.g. after
                    // entry 2048 the next batch starts at 2047; the first batch starts at startAt.
                    long starting = lastItem != null ? lastItem.getIndex() - 1 : startAt;
                    if (starting < 0) {
                        return null; // there is no point in fetching the basis operations prior to the beginning of history
                    }
                    return stc.getScmMediator().getHistoricBasisIterator(workspace.getItemId(), component.getItemId(), 
                            starting, IScmDataMediator.Direction.DESCENDING, 2048);
                }
                
            };
        }

        /**
         * Reports false once close has cleared the wrapped iterator.
         */
        public boolean hasNext(int max) throws TeamRepositoryException {
            if (it != null) {
                return it.hasNext(max);
            }
            return false;
        }

        public ChangeHistoryUtils.BaselineDateAsBasis next(int max) throws TeamRepositoryException {
            HistoricEntry entry = it.next(max);
            // The basis id becomes a baseline handle with no state id; the entry's date and index
            // go with it so the merge can order it and the marker can resume below it.
            IBaselineHandle basis = (IBaselineHandle)Baseline.ITEM_TYPE.createItemHandle(entry.getBasisId(), null);
            return new ChangeHistoryUtils.BaselineDateAsBasis(basis, new Date(entry.getDate()), entry.getIndex());
        }

        public void close() throws TeamRepositoryException {
            this.it.close();
            this.it = null;
        }
        
    }

    public GetMergedBaselineHistoryOperation(IWorkspaceHandle workspace,
            IComponentHandle component, MergedBaselinePositionMarker position, int max, ScmTransactionContext rtc) {
        super(rtc);
        this.workspace = workspace;
        this.component = component;
        this.position = position;
        this.max = max;
    }

    public Object run(IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        // Access is checked before any history is read.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, component);
        
        // Caps a page at 512 items, so a request for 1000 returns at most 512.
        if (max > 512) {
            max = 512;
        }
        
        long index;
        IBaselineHandle baseline; 
        boolean finishedHistory;

        // Marker meaning as used below: index -1 ends the basis stream, a null baseline restarts
        // the baseline stream from the component entry, and finishedHistory ends the baseline
        // stream.
        if (position != null) {
            index = position.getIndex();
            baseline = position.getBaseline();
            finishedHistory = position.isFinishedHistory();
        } else {
            // -2 marks a first call with no marker and is tested below to start from the component
            // entry.
            index = -2L;
            baseline = null;
            finishedHistory = false;
        }

        ComponentEntry ce = null;
        Merger.ScmIterator<? extends ChangeHistoryUtils.BaselineDate> basisIt;
        // The basis stream is already exhausted, so the component entry is not looked up here; the
        // baseline stream may still look it up.
        if (index == -1L) {
            basisIt = Merger.emptyIterator();
        } else {
            ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
            // On a first call the component must be in the workspace; the workspace is retrieved
            // before the not-in-workspace exception is raised. A resumed call with the component
            // gone falls through and continues from the marker index.
            if (ce == null && index == -2L) {
                WorkspaceUtils.retrieve(workspace, rtc);
                ComponentUtils.throwNotInWorkspaceException(component, rtc);
            }
            // Start from the current basis on a first call, or when the marker index still equals
            // the entry's index.
            if (index == -2L 
                    || ce != null && index == ce.getIndex()) {
                rtc.addChangeHistoryTimeDependency(ce);
                // No basis means no basis history; -1 is kept so the marker index is -1 unless
                // something later replaces it.
                if (ce.getBasis() == null) {
                    basisIt = Merger.emptyIterator();
                    index = -1L; 
                } else {
                    index = ce.getHistoricEntryIndex();
                    ChangeHistoryUtils.BaselineDateAsBasis b = new ChangeHistoryUtils.BaselineDateAsBasis(ce.getBasis(), ce.getDeliveryDate(), index);
                    // Index 0 is the first historic entry, so nothing older exists and only the
                    // current basis is returned.
                    if (index == 0) {
                        basisIt = Merger.singletonIterator(b);
                    } else if (HistoricEntry.isBasisOperation(ce.getLastOperation())) {
                        basisIt = Merger.chainIterators(Merger.singletonIterator(b)
                                , getBasisHistoryIterator(workspace, component, index - 1, rtc));
                    } else {
                        basisIt = getBasisHistoryIterator(workspace, component, index, rtc);
                    }
                }
            } else {
                // The marker index differs from the entry's, so the historic scan simply continues
                // at the marker index.
                basisIt = getBasisHistoryIterator(workspace, component, index, rtc);
            }
        }

        Merger.ScmIterator<? extends ChangeHistoryUtils.BaselineDate> baselineIt;
        if (finishedHistory) {
            baselineIt = Merger.emptyIterator();
        } else {
            // The entry is still unknown here when the basis branch was skipped for index -1.
            if (ce == null) {
                ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
            }
            IBaselineHandle baselineToSearch = baseline;
            // No marker baseline: walk the component entry's baseline history, so the entry must
            // exist.
            if (baselineToSearch == null) {
                if (ce == null) {
                    WorkspaceUtils.retrieve(workspace, rtc);
                    ComponentUtils.throwNotInWorkspaceException(component, rtc);
                }
                rtc.addChangeHistoryTimeDependency(ce);
                baselineIt = new BaselineHistoryIterator(ce, rtc);
            } else {
                // The marker baseline is re-read in its latest state before it is checked and its
                // history walked.
                Baseline b = rtc.fetchLatest(baselineToSearch);
                // Runs when a marker baseline is resumed and the component is still in the
                // workspace.
                if (ce != null) {
                    // if the component is in the workspace, then the baseline must be in its history, otherwise the stream and component
                    // were not correlated or redelivered somehow and the client must be working with stale data
                    verifyBaselineInHistory(ce, b);
                }
                baselineIt = getBaselineHistoryIterator(b, rtc);
            }
        }
        
        // A negative max would make this ArrayList constructor throw IllegalArgumentException.
        List<ChangeHistoryUtils.BaselineDate> result = new ArrayList<ChangeHistoryUtils.BaselineDate>(max);
        // Fills result with at most max items in comparator order; below, finished[0] is read as
        // the baseline stream being exhausted and finished[1] as the basis stream.
        boolean[] finished = Merger.merge(baselineIt, basisIt, 
                ChangeHistoryUtils.BASELINE_DATE_CMP, result, max);
        
        MergedBaselineResult finalResult = ScmDtoFactory.eINSTANCE.createMergedBaselineResult();
        if (!result.isEmpty()) {
            int size = 0;
            // Walking the page in order leaves index one below the last basis item and baseline at
            // the last non-basis item, e.g. [A, basis B at idx 7, C] gives index 6 and baseline C.
            for (ChangeHistoryUtils.BaselineDate d : result) {
                finalResult.getBaselines().add(d.baseline);
                size++;
                if (finalResult.getBaselines().size() != size) {
                    // a given baseline appears twice in the list, so go ahead and clone it
                    IBaselineHandle clone = (IBaselineHandle)IBaseline.ITEM_TYPE.createItemHandle(d.baseline.getItemId(), null);
                    finalResult.getBaselines().add(clone);
                }
                if (d instanceof ChangeHistoryUtils.BaselineDateAsBasis) {
                    ChangeHistoryUtils.BaselineDateAsBasis bd = (ChangeHistoryUtils.BaselineDateAsBasis) d;
                    index = bd.idx - 1;
                } else {
                    baseline = d.baseline;
                }
            }
        } else {
            // An empty page ends both streams.
            baseline = null;
            index = -1;
            finishedHistory = true;
        }
        position = ScmDtoFactory.eINSTANCE.createMergedBaselinePositionMarker();
        // An exhausted stream overrides the tracked values: the baseline is cleared with
        // finishedHistory set, or the index becomes -1.
        if (finished[0]) {
            position.setBaseline(null);
            position.setFinishedHistory(true);
        } else {
            position.setBaseline(baseline);
            position.setFinishedHistory(finishedHistory);
        }
        if (finished[1]) {
            position.setIndex(-1L);
        } else {
            position.setIndex(index);
        }
        finalResult.setNextPosition(position);

        return finalResult;
    }

    /**
     * check to make sure the baseline has been delivered to the component in this stream.
     * 
     * @param ce
     * @param baseline
     * @throws TeamRepositoryException
     */
    private void verifyBaselineInHistory(ComponentEntry ce, Baseline baseline) throws TeamRepositoryException {
        // Walks the history graph from the entry's node one node at a time, comparing hashes; the
        // finally block closes the iterator on both return and throw.
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(ce.getHistoryGraphNode());
        try {
        	String baselineGraphNode = baseline.getHistoryGraphNode();
        	while (iterator.hasNext(1)) {
            	HistoryGraphNode next = iterator.next(1);
            	if( baselineGraphNode.equals(next.getHashIdentifier())) {
            		return;
            	}
            }
            // No node in the entry's history matched the baseline's graph node.
            throw new StaleDataException();
        }
        finally {
        	iterator.close();
        }
    }

	protected Merger.ScmIteratorProvider<HistoryGraphNode> createIteratorProviderFromBaseline(Baseline b) throws TeamRepositoryException {
		return null;
	}

	/**
	 * Builds a provider for the history graph starting at the ancestor of the baseline's node, or
	 * an empty iterator when the node has no ancestor. Each getScmIterator call creates a new
	 * ancestor iterator.
	 */
	protected Merger.ScmIteratorProvider<HistoryGraphNode> createIteratorProviderForNextGraphNode(Baseline b) throws TeamRepositoryException {
		HistoryGraphNode node = rtc.fetchHistoryGraphNode(b.getHistoryGraphNode());
		final String next = node.getAncestorHash();
		Merger.ScmIteratorProvider<HistoryGraphNode> nodeIteratorProvider;
		if (next == null) {
			nodeIteratorProvider = new Merger.ScmIteratorProvider<HistoryGraphNode> (){
				public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException {
					return Merger.emptyIterator();
				}
			};
		}
		else {
			nodeIteratorProvider = new Merger.ScmIteratorProvider<HistoryGraphNode> (){
				public Merger.ScmIterator<HistoryGraphNode> getScmIterator() throws TeamRepositoryException {
					return rtc.getHistoryGraphNodeIterator(next);
				}
			};
		}
		return nodeIteratorProvider;
	}
    
    /**
     * Static, so callable without an operation instance.
     */
    public static Merger.ScmIterator<ChangeHistoryUtils.BaselineDateInHistory> getBaselineHistoryIterator(Baseline baseline, ScmTransactionContext stc) {
        return new BaselineHistoryIterator(baseline, stc);
    }
    
    public static Merger.ScmIterator<ChangeHistoryUtils.BaselineDateAsBasis> getBasisHistoryIterator(IWorkspaceHandle workspace, IComponentHandle component, 
            final long startAt, ScmTransactionContext stc) throws TeamRepositoryException {
        return new BasisHistoryIterator(stc, workspace, component, startAt);
    }

}
