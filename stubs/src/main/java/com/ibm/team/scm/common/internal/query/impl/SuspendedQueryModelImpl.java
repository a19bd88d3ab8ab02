// Stand-in for the source-control API library: the implementation of the query model of suspended
// records.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseChangeSetQueryModel;
import com.ibm.team.scm.common.internal.query.BaseSuspendedQueryModel;

public class SuspendedQueryModelImpl extends ItemQueryModelImpl implements BaseSuspendedQueryModel.SuspendedQueryModel,
        BaseSuspendedQueryModel.ManySuspendedQueryModel {

    public SuspendedQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getSuspended());
    }

    public BaseChangeSetQueryModel.ChangeSetQueryModel changeSet() {
        return reference("changeSet", ChangeSetQueryModelImpl.class); //$NON-NLS-1$
    }

    public BaseContributorQueryModel.ContributorQueryModel contributor() {
        return reference("contributor", ContributorQueryModelImpl.class); //$NON-NLS-1$
    }
}
