// Stand-in for the host platform: the contributor service as the host's own services see it.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IInternalContributorService {

    /** The item id of the contributor record of the user, or null. */
    UUID fetchContributorRecordItemIdByUserId(String userId) throws TeamRepositoryException;

    void saveContributorRecordAndDetails(IContributorRecord record, IContributorDetails details)
            throws TeamRepositoryException;
}
