// Stand-in for the host platform: the model side of a contributor.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.UUID;

public interface Contributor extends Auditable, ContributorHandle, IContributor {

    /** The item id of the built-in administrator. */
    UUID ADMIN_UUID = UUID.valueOf("_YNh4MOlsEdq4xpiOKg5hvA"); //$NON-NLS-1$

    IContributorDetailsHandle getDetails();

    void setDetails(IContributorDetailsHandle details);
}
