/*
 * Maps a workspace and component pair to the item id of the component entry that links them, for a
 * transactional cache. Single lookups run one query per key; batch lookups pack many pairs into
 * few queries, each with at most blockSize parameters. Each query's rows are matched back to
 * requested keys through a set of keys not yet found. Keys with no row are cached as null, and a
 * key matched twice raises an error.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.service.internal.caches.ScmPolicy;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class WorkspaceComponentToComponentEntryPolicy extends ScmPolicy<WorkspaceComponentPair, WorkspaceComponentPair, UUID, CacheQueryContext>
        implements TransactionalCache.Policy<WorkspaceComponentPair, WorkspaceComponentPair, UUID, CacheQueryContext, Long> {

    /**
     * Upper bound on the parameter array length of one batch query; it counts one workspace id
     * plus its component ids per OR branch.
     */
    private final int blockSize;

    public WorkspaceComponentToComponentEntryPolicy(ICounterService counterService, String cacheName, int blockSize) {
        super(counterService, cacheName);
        this.blockSize = blockSize;
    }

    @Override
    public UUID computeValue(WorkspaceComponentPair key, CacheQueryContext context) throws TeamRepositoryException {
        // Runs before any query, so a lookup without a valid transaction stops here.
        context.txnSvc.checkValidTransaction(6);
        BaseComponentEntryQueryModel.ComponentEntryQueryModel root = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(root);
        Object[] parms = new Object[] {
                key.workspaceId,
                key.componentId,
        };
        IPredicate pred = root.workspace().itemId()._eq(query.newUUIDArg());
        pred = pred._and(root.component().itemId()._eq(query.newUUIDArg()));
        query.filter(pred);
        query.select(root.itemId());
        // A limit of two is enough to tell one match from several without reading every row.
        query.setResultLimit(2);
        IDataQueryResult page = context.querySvc.queryData(query, parms);
        try {
            if(!page.hasNext())
                return null;
            final IDataRow row = page.nextDataRow();
            final UUID result = row.getUUID(0);
            // A second row means the pair is not unique, so no value is cached.
            if(page.hasNext())
                throw new InternalRepositoryException("Multiple results for the same key");
            return result;
        } finally {
            // Closed in finally so the result is released on the early null return and on the
            // exception too.
            page.close();
        }
    }


    @Override
    public void computeValues(Collection<WorkspaceComponentPair> keys, CacheQueryContext context, TransactionalCache.ComputeCallback<WorkspaceComponentPair, UUID> callback)
            throws TeamRepositoryException {
        context.txnSvc.checkValidTransaction(6);
        final HashSet<WorkspaceComponentPair> notFound = new HashSet<WorkspaceComponentPair>(keys);
        final HashMap<UUID, HashSet<UUID>> workspacesToFind = new HashMap<UUID, HashSet<UUID>>();
        // Counts parameter slots needed: one per distinct workspace and one per distinct component
        // under it. For example {W1:{A,B}, W2:{C}} gives 5.
        int remaining = 0;
        for(WorkspaceComponentPair key : keys) {
            HashSet<UUID> components = workspacesToFind.get(key.workspaceId);
            if(components == null) {
                remaining++;
                components = new HashSet<UUID>();
                workspacesToFind.put(key.workspaceId, components);
            }
            if(components.add(key.componentId))
                remaining ++;
        }
        // Empty key collections end here; the code below calls it.next() without checking for a
        // next entry.
        if(remaining == 0)
            return;
        BaseComponentEntryQueryModel.ComponentEntryQueryModel root = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
        Object[] parms = null;
        int lastSize = -1;
        Iterator<Map.Entry<UUID, HashSet<UUID>>> it = workspacesToFind.entrySet().iterator();
        // Workspace and component iterators live outside the do loop, so each query resumes where
        // the last one stopped.
        Map.Entry<UUID, HashSet<UUID>> currentEntry = it.next();
        UUID wsId = currentEntry.getKey();
        HashSet<UUID> currentComponents = currentEntry.getValue();
        Iterator<UUID> componentIt = currentComponents.iterator();
        do {
            int size = Math.min(remaining, blockSize);
            if(size == 1)
                size = 2; //Avoid a one-element parameter array
            // A reused array needs no clearing because every slot up to size is written again
            // before the query runs.
            if(size != lastSize) {
                //If size did not change reuse the old array
                parms = new Object[size];
                lastSize = size;
            }
            IDataQuery query = IDataQuery.FACTORY.newInstance(root);
            query.select(root.itemId(), root.workspace().itemId(), root.component().itemId());
            IPredicate pred = null;
            // A block that starts partway through a workspace's components repeats that workspace
            // id in slot 0.
            parms[0] = wsId;
            int idx = 1;
            int inListSize = 0;
            for(;;) {
                UUID cmpId = componentIt.next();
                parms[idx] = cmpId;
                ++idx;
                --remaining;
                ++inListSize;
                boolean hasNextComponent = componentIt.hasNext();
                if(idx == size || !hasNextComponent) {
                    //End or end of sublist
                    boolean possibleUnderflow = true;
                    if(!hasNextComponent) {
                        //End of sublist
                        --remaining;
                        if(it.hasNext()) {
                            currentEntry = it.next();
                            wsId = currentEntry.getKey();
                            currentComponents = currentEntry.getValue();
                            componentIt = currentComponents.iterator();
                            // The next workspace is opened in this query only if there is room for
                            // its id and at least one component.
                            if(idx < size - 1) {
                                //We add the next workspace without new values
                                parms[idx] = wsId;
                                ++idx;
                                //No possible underflow anymore
                                possibleUnderflow = false;
                            }
                        }
                    }
                    IPredicate subPred = root.workspace().itemId()._eq(query.newUUIDArg());
                    // The in-list args are created in the order of the component ids in parms.
                    // Creating them also resets inListSize to zero for the next OR branch.
                    IUUIDInputArg[] cmpArgs = new IUUIDInputArg[inListSize];
                    while(inListSize != 0) {
                        --inListSize;
                        cmpArgs[inListSize] = query.newUUIDArg();
                    }
                    subPred = subPred._and(root.component().itemId()._in(cmpArgs));
                    if(pred == null)
                        pred = subPred;
                    else
                        pred = pred._or(subPred);
                    if(idx == size)
                        break;
                    // With one slot left, a workspace id cannot be followed by a component. With
                    // blockSize 4 and the example keys, [W1,A,B] is cut to three slots, and W2
                    // with C starts the next query of size 2.
                    if(possibleUnderflow && idx == size - 1) {
                        //We do not have enough values to pad the component list => cut down the arrays to avoid using default arguments
                        Object[] tmp = parms;
                        size = idx;
                        parms = new Object[idx];
                        //Just drop the unused capacity...
                        System.arraycopy(tmp, 0, parms, 0, idx);
                        lastSize = size;
                        break;
                    }
                }
            }
            query.filter(pred);
            IDataQueryResult page = context.querySvc.queryData(query, parms);
            try {
                while(page.hasNext()) {
                    final IDataRow row = page.nextDataRow();
                    final UUID value = row.getUUID(0);
                    // Rebuilds the key from the selected workspace and component columns, so rows
                    // may come back in any order.
                    final WorkspaceComponentPair key = new WorkspaceComponentPair(row.getUUID(1), row.getUUID(2));
                    // Fails if a row repeats a pair already matched or returns a pair that was not
                    // requested.
                    if(!notFound.remove(key))
                        throw new InternalRepositoryException("Multiple results for the same key");
                    callback.put(key, value);
                }
            } finally {
                page.close();
            }
        } while(componentIt.hasNext() || it.hasNext());
        //Keys not found in the query have no entry
        for(WorkspaceComponentPair key : notFound)
            callback.put(key, null);
    }


    @Override
    public WorkspaceComponentPair toInternalKey(WorkspaceComponentPair key) {
        // Keys are used as they are; no conversion is needed.
        return key;
    }
}
