// Stand-in for the source-control API library: the implementation of the query model of a baseline.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseBaselineQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;

public class BaselineQueryModelImpl extends ItemQueryModelImpl implements BaseBaselineQueryModel.BaselineQueryModel,
        BaseBaselineQueryModel.ManyBaselineQueryModel {

    public BaselineQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getBaseline());
    }

    public BaseComponentQueryModel.ComponentQueryModel component() {
        return reference("component", ComponentQueryModelImpl.class); //$NON-NLS-1$
    }

    public IDateTimeField creationDate() {
        return field("creationDate"); //$NON-NLS-1$
    }

    public IStringField historyGraphNode() {
        return field("historyGraphNode"); //$NON-NLS-1$
    }

    public IStringField name() {
        return field("name"); //$NON-NLS-1$
    }

    public IStringField normalizedName() {
        return field("normalizedName"); //$NON-NLS-1$
    }
}
