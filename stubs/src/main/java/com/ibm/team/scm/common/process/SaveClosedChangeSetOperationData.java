// Stand-in for the source-control API library: what a change to a closed change set is about, for the
// process advisors: the change set, the kind of change, and the links added or removed.
package com.ibm.team.scm.common.process;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import com.ibm.team.scm.common.IChangeSet;

public class SaveClosedChangeSetOperationData {

    /** The kinds of change to a closed change set. */
    public enum ChangeType {
        COMMENT, ADD_LINK, REMOVE_LINK
    }

    private final IChangeSet changeSet;
    private final ChangeType changeType;
    private final List<URI> links;

    public SaveClosedChangeSetOperationData(IChangeSet changeSet, ChangeType changeType) {
        this(changeSet, changeType, Collections.<URI>emptyList());
    }

    public SaveClosedChangeSetOperationData(IChangeSet changeSet, ChangeType changeType, List<URI> links) {
        this.changeSet = changeSet;
        this.changeType = changeType;
        this.links = links;
    }

    public IChangeSet getChangeSet() {
        return changeSet;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public List<URI> getLinks() {
        return links;
    }
}
