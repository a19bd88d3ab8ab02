// Stand-in for the source-control API library: the query model of a baseline.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.query.impl.BaselineQueryModelImpl;

public interface BaseBaselineQueryModel extends BaseAuditableQueryModel {

    BaseComponentQueryModel.ComponentQueryModel component();

    IDateTimeField creationDate();

    IStringField historyGraphNode();

    IStringField name();

    IStringField normalizedName();

    interface BaselineQueryModel extends BaseBaselineQueryModel, ISingleItemQueryModel {
        BaselineQueryModel ROOT = new BaselineQueryModelImpl(null, null);
    }

    interface ManyBaselineQueryModel extends BaseBaselineQueryModel {
    }
}
