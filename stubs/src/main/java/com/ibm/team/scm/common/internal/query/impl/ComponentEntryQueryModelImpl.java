// Stand-in for the source-control API library: the implementation of the query model of component
// entries.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;

public class ComponentEntryQueryModelImpl extends ItemQueryModelImpl implements BaseComponentEntryQueryModel.ComponentEntryQueryModel,
        BaseComponentEntryQueryModel.ManyComponentEntryQueryModel {

    public ComponentEntryQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getComponentEntry());
    }

    public BaseComponentQueryModel.ComponentQueryModel component() {
        return reference("component", ComponentQueryModelImpl.class); //$NON-NLS-1$
    }

    public IStringField historyGraphNode() {
        return field("historyGraphNode"); //$NON-NLS-1$
    }

    public BaseWorkspaceQueryModel.WorkspaceQueryModel workspace() {
        return reference("workspace", WorkspaceQueryModelImpl.class); //$NON-NLS-1$
    }
}
