// Stand-in for the source-control API library: the implementation of the query model of a change
// set.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseChangeQueryModel;
import com.ibm.team.scm.common.internal.query.BaseChangeSetQueryModel;
import com.ibm.team.scm.common.internal.query.BaseComponentQueryModel;

public class ChangeSetQueryModelImpl extends ItemQueryModelImpl implements BaseChangeSetQueryModel.ChangeSetQueryModel,
        BaseChangeSetQueryModel.ManyChangeSetQueryModel {

    public ChangeSetQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getChangeSet());
    }

    public BaseChangeQueryModel.ManyChangeQueryModel changes() {
        return reference("changes", ChangeQueryModelImpl.class); //$NON-NLS-1$
    }

    public BaseComponentQueryModel.ComponentQueryModel component() {
        return reference("component", ComponentQueryModelImpl.class); //$NON-NLS-1$
    }

    public IUUIDField originalSourceId() {
        return field("originalSourceId"); //$NON-NLS-1$
    }

    public INumericField originalSourceType() {
        return field("originalSourceType"); //$NON-NLS-1$
    }

    public IUUIDField sourceId() {
        return field("sourceId"); //$NON-NLS-1$
    }
}
