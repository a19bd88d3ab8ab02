// Stand-in for the source-control API library: the query model of contributor records.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.ContributorSCMRecordQueryModelImpl;

public interface BaseContributorSCMRecordQueryModel extends BaseSimpleItemQueryModel {

    BaseContributorQueryModel.ContributorQueryModel contributor();

    interface ContributorSCMRecordQueryModel extends BaseContributorSCMRecordQueryModel, ISingleItemQueryModel {
        ContributorSCMRecordQueryModel ROOT = new ContributorSCMRecordQueryModelImpl(null, null);
    }

    interface ManyContributorSCMRecordQueryModel extends BaseContributorSCMRecordQueryModel {
    }
}
