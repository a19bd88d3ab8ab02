// Stand-in for the host platform: the model side of 
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorDetails;

public interface ContributorDetails extends Auditable, ContributorDetailsHandle, IContributorDetails {
}
