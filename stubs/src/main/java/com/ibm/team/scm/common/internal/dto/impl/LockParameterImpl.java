// Stand-in for the source-control API library: the plain implementation of LockParameter; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import java.util.ArrayList;
import java.util.List;

public class LockParameterImpl implements LockParameter {
    private final List<WorkspaceLocks> toAcquire = new ArrayList<>();
    private final List<WorkspaceLocks> toAcquireSubtree = new ArrayList<>();
    private final List<WorkspaceLocks> toRelease = new ArrayList<>();
    private final List<WorkspaceLocks> toReleaseSubtree = new ArrayList<>();
    private final List<WorkspaceLocks> toDestroy = new ArrayList<>();
    private final List<WorkspaceLocks> toTransfer = new ArrayList<>();

    @Override
    public List<WorkspaceLocks> getToAcquire() {
        return toAcquire;
    }

    @Override
    public List<WorkspaceLocks> getToAcquireSubtree() {
        return toAcquireSubtree;
    }

    @Override
    public List<WorkspaceLocks> getToRelease() {
        return toRelease;
    }

    @Override
    public List<WorkspaceLocks> getToReleaseSubtree() {
        return toReleaseSubtree;
    }

    @Override
    public List<WorkspaceLocks> getToDestroy() {
        return toDestroy;
    }

    @Override
    public List<WorkspaceLocks> getToTransfer() {
        return toTransfer;
    }
}
