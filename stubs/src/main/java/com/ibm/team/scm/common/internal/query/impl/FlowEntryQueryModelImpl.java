// Stand-in for the source-control API library: the implementation of the query model of a flow target of a workspace.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseFlowEntryQueryModel;

public class FlowEntryQueryModelImpl extends QueryModelImpl implements BaseFlowEntryQueryModel.FlowEntryQueryModel,
        BaseFlowEntryQueryModel.ManyFlowEntryQueryModel {

    public FlowEntryQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getFlowEntry());
    }
}
