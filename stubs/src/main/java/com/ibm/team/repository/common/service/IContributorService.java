// Stand-in for the host platform: finds contributors by user id and contributor records by the
// identities they join, and saves contributor records.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorService {

    /** The contributor with the user id; throws ItemNotFoundException if there is none. */
    IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException;

    /** The record that joins {@code identity}, or null. */
    IContributorRecordHandle fetchContributorRecordByIdentity(IContributorIdentity identity)
            throws TeamRepositoryException;

    /** The distinct records that join any of the identities. */
    IContributorRecordHandle[] fetchContributorRecordsByIdentities(IContributorIdentity[] identities)
            throws TeamRepositoryException;

    /** Saves the records (working copies). {@code options} are not used by the callers here. */
    void updateContributorRecords(IContributorRecord[] records, Object options) throws TeamRepositoryException;
}
