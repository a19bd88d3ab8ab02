// Stand-in for the source-control API library: names an item of a component in a workspace, with
// its path; holds the values given to it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemInfoData;

public class ItemInfoDataImpl implements IItemInfoData {
    private IWorkspaceHandle workspace;
    private IComponentHandle component;
    private IVersionableHandle item;
    private String path;

    public ItemInfoDataImpl(IWorkspaceHandle workspace, IComponentHandle component, IVersionableHandle item, String path) {
        this.workspace = workspace;
        this.component = component;
        this.item = item;
        this.path = path;
    }

    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public IVersionableHandle getItem() {
        return item;
    }

    public String getPath() {
        return path;
    }
}
