// Stand-in for the source-control API library: the implementation of the query model of a change set.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseChangeSetQueryModel;

public class ChangeSetQueryModelImpl extends ItemQueryModelImpl implements BaseChangeSetQueryModel.ChangeSetQueryModel,
        BaseChangeSetQueryModel.ManyChangeSetQueryModel {

    public ChangeSetQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getChangeSet());
    }
}
