// Stand-in for the host platform: the model side of a contributor record.
package com.ibm.team.repository.common.model;

import java.util.List;

import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.UUID;

public interface ContributorRecord extends Auditable, ContributorRecordHandle, IContributorRecord {

    /** The item id of the built-in administrator's record. */
    UUID ADMIN_UUID = UUID.valueOf("_YOoiUOlsEdq4xpiOKg5hvA"); //$NON-NLS-1$

    /** The item id of the built-in guest's record. */
    UUID GUEST_UUID = UUID.valueOf("_YPq0AOlsEdq4xpiOKg5hvA"); //$NON-NLS-1$

    void setName(String name);

    void setEmailAddress(String emailAddress);

    void setArchived(boolean archived);

    IContributorDetailsHandle getDetails();

    void setDetails(IContributorDetailsHandle details);

    /** The user ids ({@link ContributorUserId}) of the record, first the main one. */
    List<ContributorUserId> getUserIds();
}
