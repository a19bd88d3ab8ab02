// Stand-in for the source-control API library: the query model of hierarchy baselines.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.scm.common.internal.query.impl.HierarchyBaselineQueryModelImpl;

public interface BaseHierarchyBaselineQueryModel extends BaseSimpleItemQueryModel {

    BaseBaselineQueryModel.BaselineQueryModel parent();

    interface HierarchyBaselineQueryModel extends BaseHierarchyBaselineQueryModel, ISingleItemQueryModel {
        HierarchyBaselineQueryModel ROOT = new HierarchyBaselineQueryModelImpl(null, null);
    }

    interface ManyHierarchyBaselineQueryModel extends BaseHierarchyBaselineQueryModel {
    }
}
