// Stand-in for the source-control API library: one state of a versionable in the check-in history
// of a change set: the state (null for a deletion), the state of the change set that holds it, its
// date and comment, and the states before and after it.
package com.ibm.team.scm.common.changenodes;

import java.util.Date;
import java.util.List;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public interface IChangeNode {

    /** What a node stands for. */
    enum Type {
        /** The state the change set started from. */
        BEFORE,
        /** A state checked into the change set. */
        CHECKIN,
        /** A state merged into the change set. */
        MERGED
    }

    Type getType();

    IVersionableHandle getState();

    IChangeSetHandle getChangeSet();

    Date getDate();

    String getComment();

    List<IChangeNode> getPredecessors();

    List<IChangeNode> getSuccessors();
}
