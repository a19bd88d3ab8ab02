// Stand-in for the source-control API library: one operation on a current patch; holds the values
// given to it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;

public class CurrentPatchOperationDescriptorImpl implements ICurrentPatchOperationDescriptor {
    private UUID changeId;
    private UUID changeDetailId;
    private int kind;
    private int flags;
    private boolean force;

    public CurrentPatchOperationDescriptorImpl(UUID changeId, UUID changeDetailId, int kind, int flags, boolean force) {
        this.changeId = changeId;
        this.changeDetailId = changeDetailId;
        this.kind = kind;
        this.flags = flags;
        this.force = force;
    }

    public UUID getChangeId() {
        return changeId;
    }

    public UUID getChangeDetailId() {
        return changeDetailId;
    }

    public int getKind() {
        return kind;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isForce() {
        return force;
    }
}
