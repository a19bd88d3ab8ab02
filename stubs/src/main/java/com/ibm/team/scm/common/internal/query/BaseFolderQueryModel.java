// Stand-in for the source-control API library: the query model of a folder.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.FolderQueryModelImpl;

public interface BaseFolderQueryModel extends BaseVersionableQueryModel {

    interface FolderQueryModel extends BaseFolderQueryModel, ISingleItemQueryModel {
        FolderQueryModel ROOT = new FolderQueryModelImpl(null, null);
    }

    interface ManyFolderQueryModel extends BaseFolderQueryModel {
    }
}
