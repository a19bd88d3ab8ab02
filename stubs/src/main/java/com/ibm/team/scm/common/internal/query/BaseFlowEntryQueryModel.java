// Stand-in for the source-control API library: the query model of a flow target of a workspace.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IQueryModel;

public interface BaseFlowEntryQueryModel extends IQueryModel {

    INumericField flags();

    BaseWorkspaceQueryModel.WorkspaceQueryModel targetWorkspace();

    interface FlowEntryQueryModel extends BaseFlowEntryQueryModel {
    }

    interface ManyFlowEntryQueryModel extends BaseFlowEntryQueryModel {
    }
}
