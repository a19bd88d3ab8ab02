// Stand-in for the source-control API library: the implementation of the query model of a
// component.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;

public class ComponentQueryModelImpl extends ItemQueryModelImpl implements BaseComponentQueryModel.ComponentQueryModel,
        BaseComponentQueryModel.ManyComponentQueryModel {

    public ComponentQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getComponent());
    }

    public IStringField name() {
        return field("name"); //$NON-NLS-1$
    }

    public IStringField normalizedName() {
        return field("normalizedName"); //$NON-NLS-1$
    }
}
