// Stand-in for the source-control API library: the plain implementation of CheckInStateDTO, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.rest2.dto.CheckInStateDTO;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class CheckInStateDTOImpl implements CheckInStateDTO {

    private IVersionableHandle state;
    private Timestamp date;
    private String comment;
    private int type;
    private final List<Integer> predecessors = new ArrayList<Integer>();
    private final List<Integer> successors = new ArrayList<Integer>();

    public IVersionableHandle getState() {
        return state;
    }

    public void setState(IVersionableHandle state) {
        this.state = state;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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
