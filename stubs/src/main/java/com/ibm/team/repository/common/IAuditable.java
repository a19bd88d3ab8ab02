// Stand-in for the host platform: an item that keeps the history of its states.
package com.ibm.team.repository.common;

public interface IAuditable extends IManagedItem, IAuditableHandle {

    /** A handle to the state this state was saved from, or null for the first state. */
    IAuditableHandle getPredecessorState();

    /** A handle to the merged-in state this state was saved from, or null. */
    IAuditableHandle getMergePredecessorState();
}
