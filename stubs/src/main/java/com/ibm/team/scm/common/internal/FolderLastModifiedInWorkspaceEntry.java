// Stand-in for the source-control API library: the model side of the record of when a folder last changed in a workspace.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface FolderLastModifiedInWorkspaceEntry extends SimpleItem, FolderLastModifiedInWorkspaceEntryHandle {

    IWorkspaceHandle getWorkspace();

    void setWorkspace(IWorkspaceHandle value);

    IComponentHandle getComponent();

    void setComponent(IComponentHandle value);

    IFolderHandle getFolder();

    void setFolder(IFolderHandle value);

    UUID getHistoricBasisId();

    void setHistoricBasisId(UUID value);

    long getHistoricBasisIndex();

    void setHistoricBasisIndex(long value);

    long getLastComparedHistoricBasisIndex();

    void setLastComparedHistoricBasisIndex(long value);
}
