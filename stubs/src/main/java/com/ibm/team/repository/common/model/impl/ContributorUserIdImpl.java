// Stand-in for the host platform: the implementation of a contributor record's user id.
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ContributorUserIdImpl extends HelperImpl implements ContributorUserId {

    public ContributorUserIdImpl() {
        super(RepositoryPackage.eINSTANCE.getContributorUserId());
    }

    public String getUserId() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getContributorUserId_UserId());
    }

    public void setUserId(String userId) {
        eSet(RepositoryPackage.eINSTANCE.getContributorUserId_UserId(), userId);
    }
}
