// Stand-in for the source-control API library: the implementation of the query model of change
// histories.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseChangeHistoryQueryModel;

public class ChangeHistoryQueryModelImpl extends ItemQueryModelImpl implements BaseChangeHistoryQueryModel.ChangeHistoryQueryModel,
        BaseChangeHistoryQueryModel.ManyChangeHistoryQueryModel {

    public ChangeHistoryQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getChangeHistory());
    }
}
