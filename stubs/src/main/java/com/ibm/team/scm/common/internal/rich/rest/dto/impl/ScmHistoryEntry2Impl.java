// Stand-in for the source-control API library: the plain implementation of ScmHistoryEntry2, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import java.util.ArrayList;
import java.util.List;

public class ScmHistoryEntry2Impl extends ScmHistoryEntryImpl implements ScmHistoryEntry2 {

    private String beforeStateId;
    private String afterStateId;
    private boolean includesNullMergeStateId;
    private boolean conflictPoint;
    private ScmVersionableIdentifier versionIdentifier;
    private final List<String> mergeStateIds = new ArrayList<String>();

    public String getBeforeStateId() {
        return beforeStateId;
    }

    public void setBeforeStateId(String beforeStateId) {
        this.beforeStateId = beforeStateId;
    }

    public String getAfterStateId() {
        return afterStateId;
    }

    public void setAfterStateId(String afterStateId) {
        this.afterStateId = afterStateId;
    }

    public boolean isIncludesNullMergeStateId() {
        return includesNullMergeStateId;
    }

    public void setIncludesNullMergeStateId(boolean includesNullMergeStateId) {
        this.includesNullMergeStateId = includesNullMergeStateId;
    }

    public boolean isConflictPoint() {
        return conflictPoint;
    }

    public void setConflictPoint(boolean conflictPoint) {
        this.conflictPoint = conflictPoint;
    }

    public ScmVersionableIdentifier getVersionIdentifier() {
        return versionIdentifier;
    }

    public void setVersionIdentifier(ScmVersionableIdentifier versionIdentifier) {
        this.versionIdentifier = versionIdentifier;
    }

    public List<String> getMergeStateIds() {
        return mergeStateIds;
    }
}
