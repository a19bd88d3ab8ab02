// Stand-in for the source-control API library: the position of a paged fetch of the accept queue
// of a component in a workspace.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IWorkspaceHandle;

public class PageDescriptorImpl implements IPageDescriptor {
    private IWorkspaceHandle workspace;
    private IComponentHandle component;
    private long syncTime;
    private long startIndex;
    private int maxPageSize;

    private Long totalSize;

    public long getTotalSize() {
        return totalSize == null ? 0 : totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public boolean isSetTotalSize() {
        return totalSize != null;
    }

    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    public void setWorkspace(IWorkspaceHandle value) {
        this.workspace = value;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long value) {
        this.syncTime = value;
    }

    public long getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(long value) {
        this.startIndex = value;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

}
