// Stand-in for the source-control API library: the plain implementation of ConsolidatedChangeInfo;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedStateInfo;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangeInfo;
import java.util.ArrayList;
import java.util.List;

public class ConsolidatedChangeInfoImpl implements ConsolidatedChangeInfo {
    private UUID changeSetId;
    private int kind;
    private IConsolidatedStateInfo beforeState;
    private IConsolidatedStateInfo afterState;
    private final List<IConsolidatedStateInfo> mergeStates = new ArrayList<>();
    private final List<Integer> predecessorIndices = new ArrayList<>();
    private final List<Integer> successorIndices = new ArrayList<>();

    @Override
    public UUID getChangeSetId() {
        return changeSetId;
    }

    @Override
    public void setChangeSetId(UUID value) {
        this.changeSetId = value;
    }

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public void setKind(int value) {
        this.kind = value;
    }

    @Override
    public IConsolidatedStateInfo getBeforeState() {
        return beforeState;
    }

    @Override
    public void setBeforeState(IConsolidatedStateInfo value) {
        this.beforeState = value;
    }

    @Override
    public IConsolidatedStateInfo getAfterState() {
        return afterState;
    }

    @Override
    public void setAfterState(IConsolidatedStateInfo value) {
        this.afterState = value;
    }

    @Override
    public List<IConsolidatedStateInfo> getMergeStates() {
        return mergeStates;
    }

    @Override
    public List<Integer> getPredecessorIndices() {
        return predecessorIndices;
    }

    @Override
    public List<Integer> getSuccessorIndices() {
        return successorIndices;
    }
}
