// Stand-in for the source-control API library: the implementation of the query model of custom
// attributes.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseCustomAttributeQueryModel;

public class CustomAttributeQueryModelImpl extends ItemQueryModelImpl implements BaseCustomAttributeQueryModel.CustomAttributeQueryModel,
        BaseCustomAttributeQueryModel.ManyCustomAttributeQueryModel {

    public CustomAttributeQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getCustomAttribute());
    }

    public IUUIDField versionableStateId() {
        return field("versionableStateId"); //$NON-NLS-1$
    }
}
