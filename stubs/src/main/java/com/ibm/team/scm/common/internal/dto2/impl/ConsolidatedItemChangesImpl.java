// Stand-in for the source-control API library: the plain implementation of
// ConsolidatedItemChanges; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IConsolidatedChangeInfo;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedItemChanges;
import java.util.ArrayList;
import java.util.List;

public class ConsolidatedItemChangesImpl implements ConsolidatedItemChanges {
    private IVersionableHandle versionableHandle;
    private int kind;
    private int mergeCount;
    private boolean singleLineOfDescent;
    private int initialNameIndex;
    private int initialParentIndex;
    private int finalNameIndex;
    private int finalParentIndex;
    private UUID uniqueStartingStateId;
    private UUID uniqueEndingStateId;
    private final List<IConsolidatedChangeInfo> changes = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<UUID> parents = new ArrayList<>();
    private IVersionableIdentifier endingVersionableIdentifier;

    @Override
    public IVersionableHandle getVersionableHandle() {
        return versionableHandle;
    }

    @Override
    public void setVersionableHandle(IVersionableHandle value) {
        this.versionableHandle = value;
    }

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public void setKind(int value) {
        this.kind = value;
    }

    @Override
    public int getMergeCount() {
        return mergeCount;
    }

    @Override
    public void setMergeCount(int value) {
        this.mergeCount = value;
    }

    @Override
    public boolean isSingleLineOfDescent() {
        return singleLineOfDescent;
    }

    @Override
    public void setSingleLineOfDescent(boolean value) {
        this.singleLineOfDescent = value;
    }

    @Override
    public int getInitialNameIndex() {
        return initialNameIndex;
    }

    @Override
    public void setInitialNameIndex(int value) {
        this.initialNameIndex = value;
    }

    @Override
    public int getInitialParentIndex() {
        return initialParentIndex;
    }

    @Override
    public void setInitialParentIndex(int value) {
        this.initialParentIndex = value;
    }

    @Override
    public int getFinalNameIndex() {
        return finalNameIndex;
    }

    @Override
    public void setFinalNameIndex(int value) {
        this.finalNameIndex = value;
    }

    @Override
    public int getFinalParentIndex() {
        return finalParentIndex;
    }

    @Override
    public void setFinalParentIndex(int value) {
        this.finalParentIndex = value;
    }

    @Override
    public UUID getUniqueStartingStateId() {
        return uniqueStartingStateId;
    }

    @Override
    public void setUniqueStartingStateId(UUID value) {
        this.uniqueStartingStateId = value;
    }

    @Override
    public UUID getUniqueEndingStateId() {
        return uniqueEndingStateId;
    }

    @Override
    public void setUniqueEndingStateId(UUID value) {
        this.uniqueEndingStateId = value;
    }

    @Override
    public List<IConsolidatedChangeInfo> getChanges() {
        return changes;
    }

    @Override
    public List<String> getNames() {
        return names;
    }

    @Override
    public List<UUID> getParents() {
        return parents;
    }

    @Override
    public void setEndingVersionableIdentifier(IVersionableIdentifier value) {
        this.endingVersionableIdentifier = value;
    }
}
