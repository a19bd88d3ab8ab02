// Stand-in for the source-control API library: the source of a current patch: a change set, or another
// kind of source named by its id and type.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.UUID;

public interface IChangeSetSource {

    IChangeSetHandle getChangeSet();

    UUID getSourceId();

    int getSourceType();
}
