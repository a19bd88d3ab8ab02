// Stand-in for the source-control API library: the plain implementation of PredecessorInfo; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;

public class PredecessorInfoImpl implements PredecessorInfo {
    private UUID itemId;
    private IVersionableHandle predecessor;
    private IVersionableHandle mergePredecessor;

    @Override
    public UUID getItemId() {
        return itemId;
    }

    @Override
    public void setItemId(UUID value) {
        this.itemId = value;
    }

    @Override
    public IVersionableHandle getPredecessor() {
        return predecessor;
    }

    @Override
    public void setPredecessor(IVersionableHandle value) {
        this.predecessor = value;
    }

    @Override
    public IVersionableHandle getMergePredecessor() {
        return mergePredecessor;
    }

    @Override
    public void setMergePredecessor(IVersionableHandle value) {
        this.mergePredecessor = value;
    }

    @Override
    public boolean isValid() {
        return itemId != null && (predecessor == null || itemId.equals(predecessor.getItemId()))
                && (mergePredecessor == null || itemId.equals(mergePredecessor.getItemId()));
    }
}
