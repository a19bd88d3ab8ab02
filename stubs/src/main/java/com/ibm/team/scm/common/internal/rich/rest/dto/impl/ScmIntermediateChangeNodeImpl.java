// Stand-in for the source-control API library: the plain implementation of
// ScmIntermediateChangeNode, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateChangeNode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScmIntermediateChangeNodeImpl implements ScmIntermediateChangeNode {

    private String changeSetId;
    private Date date;
    private String stateId;
    private int type;
    private final List<Integer> predecessors = new ArrayList<Integer>();
    private final List<Integer> successors = new ArrayList<Integer>();

    public String getChangeSetId() {
        return changeSetId;
    }

    public void setChangeSetId(String changeSetId) {
        this.changeSetId = changeSetId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Integer> getPredecessors() {
        return predecessors;
    }

    public List<Integer> getSuccessors() {
        return successors;
    }
}
