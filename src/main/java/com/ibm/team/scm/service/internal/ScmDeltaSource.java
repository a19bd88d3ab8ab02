/*
 * Wraps a batch of SCM deltas together with the operation ids they belong to, and lets callers
 * iterate only the deltas of one type or ask whether an operation id is among those given.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.scm.common.process.FilteringIterator;
import com.ibm.team.scm.common.process.IScmDelta;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.providers.ProcessProvider;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 *	 Wrapper class around a list of {@link IScmDelta IScmDeltas} which provides some additional convenience functions.
 */
public class ScmDeltaSource implements IScmDeltaSource {

    private final ProcessProvider provider;
    /**
     * Kept by reference, so deltas added to the caller's collection later show up in getDeltas and
     * in new typed iterations.
     */
    private Collection<? extends IScmDelta> deltas;

    private final HashSet<String> operationIds;
    
    public ScmDeltaSource(ProcessProvider provider, Collection<? extends IScmDelta> deltas, Collection<String> operationIds) {
        this.provider = provider;
        this.deltas = deltas;
        // The operation ids, unlike the deltas, are copied into a set, so later changes to the
        // caller's collection do not affect matchesOperationType.
        this.operationIds = new HashSet<String>(operationIds);
    }

    @Override
    public <DeltaType extends IScmDelta> Iterable<DeltaType> getDeltas(final Class<DeltaType> type) {
        FilteringIterator.Filter<DeltaType> filter = new FilteringIterator.Filter<DeltaType>() {
            @Override
            public boolean allow(DeltaType t) {
                return type.isInstance(t);
            }
        };

        return new Iterable<DeltaType>(){
            @Override
            public Iterator<DeltaType> iterator() {
                return new FilteringIterator<DeltaType>(deltas.iterator(), filter);
            }};
    }

    @Override
    public Collection<? extends IScmDelta> getDeltas() {
        return deltas;
    }

    public ProcessProvider getProcessProvider() {
        return provider;
    }

    @Override
    public boolean matchesOperationType(String operation) {
        return operationIds.contains(operation);
    }

}
