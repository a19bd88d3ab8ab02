// Stand-in for the source-control API library: the implementation of the query model of one change
// of a change set to one versionable.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseChangeQueryModel;
import com.ibm.team.scm.common.internal.query.BaseVersionableQueryModel;

public class ChangeQueryModelImpl extends QueryModelImpl implements BaseChangeQueryModel.ChangeQueryModel,
        BaseChangeQueryModel.ManyChangeQueryModel {

    public ChangeQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getChange());
    }

    public IUUIDField after() {
        return field("after"); //$NON-NLS-1$
    }

    public BaseVersionableQueryModel.VersionableQueryModel item() {
        return reference("item", VersionableQueryModelImpl.class); //$NON-NLS-1$
    }
}
