// Stand-in for the host platform: a contributor (a user of the repository).
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

public interface IContributor extends IAuditable, IContributorHandle {

    IItemType ITEM_TYPE = RepositoryPackage.eINSTANCE.getContributorType();

    String NAME_PROPERTY = "name"; //$NON-NLS-1$

    String USERID_PROPERTY = "userId"; //$NON-NLS-1$

    String getName();

    void setName(String name);

    String getUserId();

    void setUserId(String userId);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    boolean isArchived();

    void setArchived(boolean archived);
}
