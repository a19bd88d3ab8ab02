// Stand-in for the source-control API library: the implementation of the query model of hierarchy
// baselines.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.query.BaseHierarchyBaselineQueryModel;

public class HierarchyBaselineQueryModelImpl extends ItemQueryModelImpl implements BaseHierarchyBaselineQueryModel.HierarchyBaselineQueryModel,
        BaseHierarchyBaselineQueryModel.ManyHierarchyBaselineQueryModel {

    public HierarchyBaselineQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getHierarchyBaseline());
    }

    public BaseBaselineQueryModel.BaselineQueryModel parent() {
        return reference("parent", BaselineQueryModelImpl.class); //$NON-NLS-1$
    }
}
