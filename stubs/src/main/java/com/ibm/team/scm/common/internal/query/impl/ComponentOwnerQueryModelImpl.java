// Stand-in for the source-control API library: the implementation of the query model of component
// owner records.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseComponentOwnerQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;

public class ComponentOwnerQueryModelImpl extends ItemQueryModelImpl implements BaseComponentOwnerQueryModel.ComponentOwnerQueryModel,
        BaseComponentOwnerQueryModel.ManyComponentOwnerQueryModel {

    public ComponentOwnerQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getComponentOwner());
    }

    public BaseComponentQueryModel.ComponentQueryModel component() {
        return reference("component", ComponentQueryModelImpl.class); //$NON-NLS-1$
    }

    public IUUIDField customContext() {
        return field("customContext"); //$NON-NLS-1$
    }

    public INumericField readPermissionMode() {
        return field("readPermissionMode"); //$NON-NLS-1$
    }

    public BaseItemHandleQueryModel.ItemHandleQueryModel owner() {
        return reference("owner", ItemQueryModelImpl.class); //$NON-NLS-1$
    }
}
