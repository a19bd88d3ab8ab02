// Stand-in for the source-control API library: the query model of a workspace or stream.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.query.impl.WorkspaceQueryModelImpl;

public interface BaseWorkspaceQueryModel extends BaseSimpleItemQueryModel, BaseReadScopeQueryModel {

    BaseFlowEntryQueryModel.ManyFlowEntryQueryModel flows();

    IStringField name();

    IStringField normalizedName();

    IBooleanField stream();

    interface WorkspaceQueryModel extends BaseWorkspaceQueryModel, ISingleItemQueryModel {
        WorkspaceQueryModel ROOT = new WorkspaceQueryModelImpl(null, null);
    }

    interface ManyWorkspaceQueryModel extends BaseWorkspaceQueryModel {
    }
}
