// Stand-in for the source-control API library: data-transfer object IItemInfoData.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.impl.ItemInfoDataImpl;

public interface IItemInfoData {
    IWorkspaceHandle getWorkspace();
    IComponentHandle getComponent();
    IVersionableHandle getItem();
    String getPath();
    Factory FACTORY = new Factory();


    /** Creates the data that names an item in a workspace for an error report. */
    final class Factory {
        public IItemInfoData create(IWorkspaceHandle workspace, IComponentHandle component, IVersionableHandle item, String path) {
            return new ItemInfoDataImpl(workspace, component, item, path);
        }
    }
}
