// Stand-in for the source-control API library: a history entry with the states of the item before
// and after the change set, its merged states and its version identifier.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmHistoryEntry2 extends ScmHistoryEntry {

    String getBeforeStateId();

    void setBeforeStateId(String beforeStateId);

    String getAfterStateId();

    void setAfterStateId(String afterStateId);

    boolean isIncludesNullMergeStateId();

    void setIncludesNullMergeStateId(boolean includesNullMergeStateId);

    boolean isConflictPoint();

    void setConflictPoint(boolean conflictPoint);

    ScmVersionableIdentifier getVersionIdentifier();

    void setVersionIdentifier(ScmVersionableIdentifier versionIdentifier);

    List<String> getMergeStateIds();
}
