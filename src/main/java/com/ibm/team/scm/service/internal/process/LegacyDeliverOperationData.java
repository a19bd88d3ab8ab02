/*
 * Deliver operation data whose delta queries are forwarded to an IScmDeltaSource that is attached
 * after construction through setDeltaSource. Both getDeltas overloads throw IllegalStateException
 * until that source is set.
 */
package com.ibm.team.scm.service.internal.process;

import java.util.Collection;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.process.DeliverOperationData;
import com.ibm.team.scm.common.process.IScmDelta;
import com.ibm.team.scm.common.process.IScmDeltaSource;

public class LegacyDeliverOperationData extends DeliverOperationData implements IScmDeltaSource {

    private IScmDeltaSource deltaSource = null;

    public LegacyDeliverOperationData(ServerProcessProxy proxy, IWorkspace sourceWorkspace,
            IWorkspace targetWorkspace, IBaselineHandle[] baselineHandles,
            IChangeSetHandle[] outgoingChangeSetHandles) {
        super(proxy, sourceWorkspace, targetWorkspace, baselineHandles, outgoingChangeSetHandles);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <DeltaType extends IScmDelta> Iterable<DeltaType> getDeltas(Class<DeltaType> type) {
        if (deltaSource == null)
            throw new IllegalStateException();
        return deltaSource.getDeltas(type);
    }

    @Override
    public Collection<? extends IScmDelta> getDeltas() {
        if (deltaSource == null)
            throw new IllegalStateException();
        return deltaSource.getDeltas();
    }

    /**
     * Accepts a source only while none is set, so a second call throws IllegalStateException.
     * Passing null leaves the field null, and a later call is still accepted.
     */
    public void setDeltaSource(IScmDeltaSource source) {
        if (deltaSource != null)
            throw new IllegalStateException();
        deltaSource = source;
    }

    /**
     * Has no null check, so it requires setDeltaSource to have run with a non-null source first.
     */
    @Override
    public boolean matchesOperationType(String operation) {
        return deltaSource.matchesOperationType(operation);
    }
}
