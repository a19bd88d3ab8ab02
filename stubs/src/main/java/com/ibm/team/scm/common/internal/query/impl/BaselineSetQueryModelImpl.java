// Stand-in for the source-control API library: the implementation of the query model of snapshots.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseBaselineSetQueryModel;
import com.ibm.team.scm.common.internal.query.BaseWorkspaceQueryModel;

public class BaselineSetQueryModelImpl extends ItemQueryModelImpl implements BaseBaselineSetQueryModel.BaselineSetQueryModel,
        BaseBaselineSetQueryModel.ManyBaselineSetQueryModel {

    public BaselineSetQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getBaselineSet());
    }

    public IStringField name() {
        return field("name"); //$NON-NLS-1$
    }

    public IStringField normalizedName() {
        return field("normalizedName"); //$NON-NLS-1$
    }

    public BaseWorkspaceQueryModel.WorkspaceQueryModel owner() {
        return reference("owner", WorkspaceQueryModelImpl.class); //$NON-NLS-1$
    }
}
