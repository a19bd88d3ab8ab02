// Stand-in for the source-control API library: the implementation of the query model of snapshots.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseBaselineSetQueryModel;

public class BaselineSetQueryModelImpl extends ItemQueryModelImpl implements BaseBaselineSetQueryModel.BaselineSetQueryModel,
        BaseBaselineSetQueryModel.ManyBaselineSetQueryModel {

    public BaselineSetQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getBaselineSet());
    }
}
