// Stand-in for the host platform: a contributor record, which joins the identities under which one
// person is known (in this and in other repositories).
package com.ibm.team.repository.common;

import java.util.List;

import com.ibm.team.repository.common.model.RepositoryPackage;

public interface IContributorRecord extends IAuditable, IContributorRecordHandle {

    IItemType ITEM_TYPE = RepositoryPackage.eINSTANCE.getContributorRecordType();

    List<IContributorIdentity> getIdentities();

    String getName();

    String getEmailAddress();

    boolean isArchived();
}
