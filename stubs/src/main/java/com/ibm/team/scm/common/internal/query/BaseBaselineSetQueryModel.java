// Stand-in for the source-control API library: the query model of snapshots.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.query.impl.BaselineSetQueryModelImpl;

public interface BaseBaselineSetQueryModel extends BaseSimpleItemQueryModel {

    IStringField name();

    IStringField normalizedName();

    BaseWorkspaceQueryModel.WorkspaceQueryModel owner();

    interface BaselineSetQueryModel extends BaseBaselineSetQueryModel, ISingleItemQueryModel {
        BaselineSetQueryModel ROOT = new BaselineSetQueryModelImpl(null, null);
    }

    interface ManyBaselineSetQueryModel extends BaseBaselineSetQueryModel {
    }
}
