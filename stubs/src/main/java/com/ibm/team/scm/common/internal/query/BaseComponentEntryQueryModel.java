// Stand-in for the source-control API library: the query model of component entries.
package com.ibm.team.scm.common.internal.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.query.impl.ComponentEntryQueryModelImpl;

public interface BaseComponentEntryQueryModel extends BaseSimpleItemQueryModel {

    BaseComponentQueryModel.ComponentQueryModel component();

    IStringField historyGraphNode();

    BaseWorkspaceQueryModel.WorkspaceQueryModel workspace();

    interface ComponentEntryQueryModel extends BaseComponentEntryQueryModel, ISingleItemQueryModel {
        ComponentEntryQueryModel ROOT = new ComponentEntryQueryModelImpl(null, null);
    }

    interface ManyComponentEntryQueryModel extends BaseComponentEntryQueryModel {
    }
}
