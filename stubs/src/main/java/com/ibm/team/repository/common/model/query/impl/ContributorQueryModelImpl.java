// Stand-in for the host platform: the implementation of the contributor query model.
package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IStringField;

public class ContributorQueryModelImpl extends ItemQueryModelImpl implements
        BaseContributorQueryModel.ContributorQueryModel, BaseContributorQueryModel.ManyContributorQueryModel {

    public ContributorQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, RepositoryPackage.eINSTANCE.getContributor());
    }

    public IStringField name() {
        return field("name"); //$NON-NLS-1$
    }

    public IStringField userId() {
        return field("userId"); //$NON-NLS-1$
    }

    public IStringField emailAddress() {
        return field("emailAddress"); //$NON-NLS-1$
    }

    public IBooleanField archived() {
        return field("archived"); //$NON-NLS-1$
    }
}
