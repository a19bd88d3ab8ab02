// Stand-in for the source-control API library: the plain implementation of
// ScmConsolidatedChangeInfo, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedStateInfo;
import java.util.ArrayList;
import java.util.List;

public class ScmConsolidatedChangeInfoImpl implements ScmConsolidatedChangeInfo {

    private String changeSetId;
    private int kind;
    private ScmConsolidatedStateInfo beforeState;
    private ScmConsolidatedStateInfo afterState;
    private final List<ScmConsolidatedStateInfo> mergeStates = new ArrayList<ScmConsolidatedStateInfo>();
    private final List<Integer> predecessorIndices = new ArrayList<Integer>();
    private final List<Integer> sucessorIndices = new ArrayList<Integer>();

    public String getChangeSetId() {
        return changeSetId;
    }

    public void setChangeSetId(String changeSetId) {
        this.changeSetId = changeSetId;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public ScmConsolidatedStateInfo getBeforeState() {
        return beforeState;
    }

    public void setBeforeState(ScmConsolidatedStateInfo beforeState) {
        this.beforeState = beforeState;
    }

    public ScmConsolidatedStateInfo getAfterState() {
        return afterState;
    }

    public void setAfterState(ScmConsolidatedStateInfo afterState) {
        this.afterState = afterState;
    }

    public List<ScmConsolidatedStateInfo> getMergeStates() {
        return mergeStates;
    }

    public List<Integer> getPredecessorIndices() {
        return predecessorIndices;
    }

    public List<Integer> getSucessorIndices() {
        return sucessorIndices;
    }
}
