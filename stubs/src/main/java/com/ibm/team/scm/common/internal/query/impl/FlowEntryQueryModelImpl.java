// Stand-in for the source-control API library: the implementation of the query model of a flow
// target of a workspace.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseFlowEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;

public class FlowEntryQueryModelImpl extends QueryModelImpl implements BaseFlowEntryQueryModel.FlowEntryQueryModel,
        BaseFlowEntryQueryModel.ManyFlowEntryQueryModel {

    public FlowEntryQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getFlowEntry());
    }

    public INumericField flags() {
        return field("flags"); //$NON-NLS-1$
    }

    public BaseWorkspaceQueryModel.WorkspaceQueryModel targetWorkspace() {
        return reference("targetWorkspace", WorkspaceQueryModelImpl.class); //$NON-NLS-1$
    }
}
