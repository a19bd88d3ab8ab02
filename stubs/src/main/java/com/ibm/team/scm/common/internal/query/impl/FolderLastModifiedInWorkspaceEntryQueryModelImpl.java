// Stand-in for the source-control API library: the implementation of the query model of folder
// modification records.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;
import com.ibm.team.scm.common.internal.query.BaseFolderLastModifiedInWorkspaceEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseFolderQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;

public class FolderLastModifiedInWorkspaceEntryQueryModelImpl extends ItemQueryModelImpl implements BaseFolderLastModifiedInWorkspaceEntryQueryModel.FolderLastModifiedInWorkspaceEntryQueryModel,
        BaseFolderLastModifiedInWorkspaceEntryQueryModel.ManyFolderLastModifiedInWorkspaceEntryQueryModel {

    public FolderLastModifiedInWorkspaceEntryQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry());
    }

    public BaseComponentQueryModel.ComponentQueryModel component() {
        return reference("component", ComponentQueryModelImpl.class); //$NON-NLS-1$
    }

    public BaseFolderQueryModel.FolderQueryModel folder() {
        return reference("folder", FolderQueryModelImpl.class); //$NON-NLS-1$
    }

    public BaseWorkspaceQueryModel.WorkspaceQueryModel workspace() {
        return reference("workspace", WorkspaceQueryModelImpl.class); //$NON-NLS-1$
    }
}
