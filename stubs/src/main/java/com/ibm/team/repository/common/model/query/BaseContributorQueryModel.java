// Stand-in for the host platform: query model of contributors.
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

public interface BaseContributorQueryModel extends BaseAuditableQueryModel {

    IStringField name();

    IStringField userId();

    IStringField emailAddress();

    IBooleanField archived();

    interface ContributorQueryModel extends BaseContributorQueryModel, ISingleItemQueryModel {
        ContributorQueryModel ROOT = new ContributorQueryModelImpl(null, null);
    }

    interface ManyContributorQueryModel extends BaseContributorQueryModel {
    }
}
