// Stand-in for the source-control API library: the query model of suspended records.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.SuspendedQueryModelImpl;

public interface BaseSuspendedQueryModel extends BaseSimpleItemQueryModel {

    BaseChangeSetQueryModel.ChangeSetQueryModel changeSet();

    BaseContributorQueryModel.ContributorQueryModel contributor();

    interface SuspendedQueryModel extends BaseSuspendedQueryModel, ISingleItemQueryModel {
        SuspendedQueryModel ROOT = new SuspendedQueryModelImpl(null, null);
    }

    interface ManySuspendedQueryModel extends BaseSuspendedQueryModel {
    }
}
