// Stand-in for the host platform: the details of a contributor, kept as their own item.
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

public interface IContributorDetails extends IAuditable, IContributorDetailsHandle {

    IItemType ITEM_TYPE = RepositoryPackage.eINSTANCE.getContributorDetailsType();
}
