// Stand-in for the source-control API library: the query model of change histories.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.ChangeHistoryQueryModelImpl;

public interface BaseChangeHistoryQueryModel extends BaseSimpleItemQueryModel {

    interface ChangeHistoryQueryModel extends BaseChangeHistoryQueryModel, ISingleItemQueryModel {
        ChangeHistoryQueryModel ROOT = new ChangeHistoryQueryModelImpl(null, null);
    }

    interface ManyChangeHistoryQueryModel extends BaseChangeHistoryQueryModel {
    }
}
