// Stand-in for the source-control API library: the plain implementation of
// ScmConsolidatedItemChanges, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedItemChanges;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import java.util.ArrayList;
import java.util.List;

public class ScmConsolidatedItemChangesImpl implements ScmConsolidatedItemChanges {

    private ScmHandle handle;
    private int kind;
    private int mergeCount;
    private boolean singleLineOfDescent;
    private String uniqueStartingState;
    private String uniqueEndingState;
    private int initialParentIndex;
    private int finalParentIndex;
    private int initialNameIndex;
    private int finalNameIndex;
    private final List<String> parentIds = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private final List<ScmConsolidatedChangeInfo> changes = new ArrayList<ScmConsolidatedChangeInfo>();

    public ScmHandle getHandle() {
        return handle;
    }

    public void setHandle(ScmHandle handle) {
        this.handle = handle;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getMergeCount() {
        return mergeCount;
    }

    public void setMergeCount(int mergeCount) {
        this.mergeCount = mergeCount;
    }

    public boolean isSingleLineOfDescent() {
        return singleLineOfDescent;
    }

    public void setSingleLineOfDescent(boolean singleLineOfDescent) {
        this.singleLineOfDescent = singleLineOfDescent;
    }

    public String getUniqueStartingState() {
        return uniqueStartingState;
    }

    public void setUniqueStartingState(String uniqueStartingState) {
        this.uniqueStartingState = uniqueStartingState;
    }

    public String getUniqueEndingState() {
        return uniqueEndingState;
    }

    public void setUniqueEndingState(String uniqueEndingState) {
        this.uniqueEndingState = uniqueEndingState;
    }

    public int getInitialParentIndex() {
        return initialParentIndex;
    }

    public void setInitialParentIndex(int initialParentIndex) {
        this.initialParentIndex = initialParentIndex;
    }

    public int getFinalParentIndex() {
        return finalParentIndex;
    }

    public void setFinalParentIndex(int finalParentIndex) {
        this.finalParentIndex = finalParentIndex;
    }

    public int getInitialNameIndex() {
        return initialNameIndex;
    }

    public void setInitialNameIndex(int initialNameIndex) {
        this.initialNameIndex = initialNameIndex;
    }

    public int getFinalNameIndex() {
        return finalNameIndex;
    }

    public void setFinalNameIndex(int finalNameIndex) {
        this.finalNameIndex = finalNameIndex;
    }

    public List<String> getParentIds() {
        return parentIds;
    }

    public List<String> getNames() {
        return names;
    }

    public List<ScmConsolidatedChangeInfo> getChanges() {
        return changes;
    }
}
