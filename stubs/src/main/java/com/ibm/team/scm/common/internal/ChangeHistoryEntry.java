// Stand-in for the source-control API library: the model side of one change set in a change history.
package com.ibm.team.scm.common.internal;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.scm.common.IChangeSetHandle;

public interface ChangeHistoryEntry extends Helper {

    IChangeSetHandle getChangeSet();

    void setChangeSet(IChangeSetHandle value);

    IContributorHandle getCreatedBy();

    void setCreatedBy(IContributorHandle value);

    Timestamp getCreationDate();

    void setCreationDate(Timestamp value);
}
