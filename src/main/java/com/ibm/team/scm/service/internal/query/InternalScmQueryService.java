/*
 * Resolves versionable state handles into query records holding parent id, state id and name,
 * within runInTransaction. The input is validated first. Inside the transaction, records come from
 * the mediator's state cache when present, and the remaining state ids are fetched in one batch
 * through an ScmDataMediator. Both sources are merged into a map keyed by state id, and the result
 * array lines up with the input, so slot i belongs to stateHandles[i].
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.IReadOnlyModeProvider;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.ScmDataMediator;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternalScmQueryService extends AbstractScmService implements IInternalScmQueryService {

    public VersionableQueryRecord[] findQueryRecordsByState(final IVersionableHandle[] stateHandles) throws TeamRepositoryException {
        // A null array, or any null handle or handle without a state id, is rejected with a
        // wrapped IllegalArgumentException before any transaction starts.
        if (stateHandles == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle h : stateHandles) {
            if (h == null || !h.hasStateId()) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        return runInTransaction(true, new IRepositoryRunnable<VersionableQueryRecord[]>() {
            public VersionableQueryRecord[] run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                List<UUID> toFetch = new ArrayList<UUID>(stateHandles.length);
                // Sizing the map to length * 4/3 lets all entries fit under HashMap's default 0.75
                // load factor without rehashing; for example, 30 handles give an initial capacity
                // of 40.
                Map<UUID, VersionableQueryRecord> resultMap = new HashMap<UUID, VersionableQueryRecord>(stateHandles.length * 4/3);
                for (IVersionableHandle h : stateHandles) {
                    // The cast assumes the transaction mediator is the RDB implementation. A cache
                    // miss returns null and sends the state id to the batch fetch below.
                    Versionable v = (Versionable)((RdbRepositoryDataMediator)txMediator).fetchStateIfCached(h);
                    if (v != null) {
                        // Records are keyed by state id, so duplicate handles with the same state
                        // collapse into one map entry.
                        resultMap.put(h.getStateId(), new VersionableQueryRecord(v.getParentId(), v.getStateId(), v.getName()));
                    } else {
                        toFetch.add(h.getStateId());
                    }
                }

                UUID[] remaining = toFetch.toArray(new UUID[toFetch.size()]);
                // A fresh SCM mediator is built over the transaction's mediator for each call,
                // using read-access mode.
                IScmDataMediator scmMediator = new ScmDataMediator((IRdbRepositoryDataMediator) txMediator,
                        getService(IMappingService.class),
                        getService(IComponentMetadataProviderManagerService.class),
                        IReadOnlyModeProvider.FACTORY.forReadAccess());
                VersionableQueryRecord[] queryRecords = scmMediator.getQueryRecords(remaining);
                // Returned records are matched by their own stateId rather than by array position,
                // and null entries are skipped.
                for (VersionableQueryRecord vqr : queryRecords) {
                    if (vqr != null) {
                        resultMap.put(vqr.stateId, vqr);
                    }
                }

                // Each output slot is looked up by its handle's state id. A state found neither in
                // the cache nor in the fetch leaves null in that slot, and duplicate inputs share
                // one record.
                VersionableQueryRecord[] endResult = new VersionableQueryRecord[stateHandles.length];
                for (int i = 0; i < endResult.length; i++) {
                    IVersionableHandle handle = stateHandles[i];
                    endResult[i] = resultMap.get(handle.getStateId());
                }
                return endResult;
            }
        });
    }
}
