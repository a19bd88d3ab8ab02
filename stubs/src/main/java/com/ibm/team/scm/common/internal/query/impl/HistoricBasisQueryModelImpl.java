// Stand-in for the source-control API library: the implementation of the query model of historic
// bases.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;
import com.ibm.team.scm.common.internal.query.BaseHistoricBasisQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;

public class HistoricBasisQueryModelImpl extends ItemQueryModelImpl implements BaseHistoricBasisQueryModel.HistoricBasisQueryModel,
        BaseHistoricBasisQueryModel.ManyHistoricBasisQueryModel {

    public HistoricBasisQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getHistoricBasis());
    }

    public BaseBaselineQueryModel.BaselineQueryModel basis() {
        return reference("basis", BaselineQueryModelImpl.class); //$NON-NLS-1$
    }

    public BaseComponentQueryModel.ComponentQueryModel component() {
        return reference("component", ComponentQueryModelImpl.class); //$NON-NLS-1$
    }

    public INumericField index() {
        return field("index"); //$NON-NLS-1$
    }

    public BaseWorkspaceQueryModel.WorkspaceQueryModel workspace() {
        return reference("workspace", WorkspaceQueryModelImpl.class); //$NON-NLS-1$
    }
}
