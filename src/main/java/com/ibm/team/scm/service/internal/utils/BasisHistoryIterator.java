package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.query.BaseHistoricBasisQueryModel;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterate through the basis history in a specific workspace and component, starting at a specific index
 */
class BasisHistoryIterator implements Merger.ScmIterator<ChangeHistoryUtils.BaselineDateAsBasis> {
    /** component we're working in */
    private final IComponentHandle component;
    /** transaction for fetch */
    private final ScmTransactionContext rtc;
    /** workspace containing the history */
    private final IWorkspaceHandle workspace;
    /** index we'll _retrieve down from_ */
    private long idxInHistory;
    /** current iterator, if we've fetched something */
    private Iterator<? extends ChangeHistoryUtils.BaselineDateAsBasis> it;
    
    /**
     * Creates a wrapper for the history
     * 
     * @param rtc
     * @param workspace
     * @param component
     * @param startAt
     */
    public BasisHistoryIterator(ScmTransactionContext rtc,
            IWorkspaceHandle workspace, IComponentHandle component, long startAt) {
        super();
        this.rtc = rtc;
        this.workspace = workspace;
        this.component = component;
        this.idxInHistory = startAt;
    }
    
    @Override
    public boolean hasNext(int max) throws TeamRepositoryException {
        // See if we already fetched at least one
        if (null != it) {
            // A drained iterator is dropped so that the fetch below runs for the next window.
            if (it.hasNext()) {
                return true;
            } else {
                it = null;
            }
        }
        // Fetch at least one
     // establish our bottom and top indicies
        long idx = idxInHistory;
        // A non-positive hint falls back to 512; larger hints are capped at 512 when the window is
        // sized.
        if (max < 1) {
            max = 512;  // reasonably large chunk size
        }
        while (idx >= 0) {
            // Rows come back newest index first, matching the downward walk, and rows with a null
            // basis are left out.
            BaseHistoricBasisQueryModel.HistoricBasisQueryModel model = BaseHistoricBasisQueryModel.HistoricBasisQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);
            query.filter(
                model.workspace().itemId()._eq(query.newUUIDArg())
                    ._and(model.component().itemId()._eq(query.newUUIDArg()))
                    ._and(model.index()._ltOrEq(query.newLongArg()))
                    ._and(model.index()._gtOrEq(query.newLongArg()))
                    ._and(query.not(model.basis()._isNull())))
            .orderByDsc(model.index());
            // Each query covers at most 513 indices, from idx down to bottom inclusive; with idx
            // 1000 and max 512, bottom is 488, and bottom never drops below 0.
            long bottom = Math.max(0, idx - Math.min(max, 512));
            Item [] items = QueryUtils.queryItems(rtc,query, new Object[] { workspace.getItemId(), component.getItemId(), idx, bottom }).toArray(new Item[0]);
            if (items.length == 0) {
                // An empty window moves the scan below bottom, so a sparse history costs extra
                // queries but never stalls; once idx goes negative the loop ends and false is
                // returned.
                idx = bottom -1;
                continue;
            }
            List<ChangeHistoryUtils.BaselineDateAsBasis> nextBlock = new ArrayList<ChangeHistoryUtils.BaselineDateAsBasis>(items.length);
            for (int i = 0; i < items.length; i++) {
                HistoricBasis basis = (HistoricBasis) items[i];
                nextBlock.add(new ChangeHistoryUtils.BaselineDateAsBasis(basis.getBasis(), basis.getDeliveryDate(), basis.getIndex()));
            }
            if (!nextBlock.isEmpty()) {
                // The next call resumes below this window, so no row is returned twice.
                idxInHistory = bottom - 1;
                it = nextBlock.iterator();
                return true;
            }
            idx = bottom - 1;
        } 
        return false;
    }

    @Override
    public ChangeHistoryUtils.BaselineDateAsBasis next(int max) throws TeamRepositoryException {
        // Valid only after hasNext returned true; the max argument is not used here.
        return it.next();
    }

    @Override
    public void close() throws TeamRepositoryException {
        // noop.
    }
}
