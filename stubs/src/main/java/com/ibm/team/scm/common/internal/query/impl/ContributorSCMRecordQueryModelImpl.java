// Stand-in for the source-control API library: the implementation of the query model of
// contributor records.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseContributorSCMRecordQueryModel;

public class ContributorSCMRecordQueryModelImpl extends ItemQueryModelImpl implements BaseContributorSCMRecordQueryModel.ContributorSCMRecordQueryModel,
        BaseContributorSCMRecordQueryModel.ManyContributorSCMRecordQueryModel {

    public ContributorSCMRecordQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getContributorSCMRecord());
    }

    public BaseContributorQueryModel.ContributorQueryModel contributor() {
        return reference("contributor", ContributorQueryModelImpl.class); //$NON-NLS-1$
    }
}
