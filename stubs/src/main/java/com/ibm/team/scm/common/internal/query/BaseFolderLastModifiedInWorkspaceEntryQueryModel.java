// Stand-in for the source-control API library: the query model of folder modification records.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.FolderLastModifiedInWorkspaceEntryQueryModelImpl;

public interface BaseFolderLastModifiedInWorkspaceEntryQueryModel extends BaseSimpleItemQueryModel {

    BaseComponentQueryModel.ComponentQueryModel component();

    BaseFolderQueryModel.FolderQueryModel folder();

    BaseWorkspaceQueryModel.WorkspaceQueryModel workspace();

    interface FolderLastModifiedInWorkspaceEntryQueryModel extends BaseFolderLastModifiedInWorkspaceEntryQueryModel, ISingleItemQueryModel {
        FolderLastModifiedInWorkspaceEntryQueryModel ROOT = new FolderLastModifiedInWorkspaceEntryQueryModelImpl(null, null);
    }

    interface ManyFolderLastModifiedInWorkspaceEntryQueryModel extends BaseFolderLastModifiedInWorkspaceEntryQueryModel {
    }
}
