// Stand-in for the source-control API library: a node of the check-in history of a change set for
// one versionable (see IChangeNode); ChangeSetStatesUtil links the nodes.
package com.ibm.team.scm.common.changenodes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class ChangeNode implements IChangeNode {

    private final Type type;
    private final IVersionableHandle state;
    private final IChangeSetHandle changeSet;
    private final Date date;
    private final String comment;
    private final List<IChangeNode> predecessors = new ArrayList<IChangeNode>();
    private final List<IChangeNode> successors = new ArrayList<IChangeNode>();

    public ChangeNode(Type type, IVersionableHandle state, IChangeSetHandle changeSet, Date date, String comment) {
        this.type = type;
        this.state = state;
        this.changeSet = changeSet;
        this.date = date;
        this.comment = comment;
    }

    /** Makes this node a successor of {@code predecessor}. */
    public void follow(ChangeNode predecessor) {
        predecessors.add(predecessor);
        predecessor.successors.add(this);
    }

    public Type getType() {
        return type;
    }

    public IVersionableHandle getState() {
        return state;
    }

    public IChangeSetHandle getChangeSet() {
        return changeSet;
    }

    public Date getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }

    public List<IChangeNode> getPredecessors() {
        return predecessors;
    }

    public List<IChangeNode> getSuccessors() {
        return successors;
    }
}
