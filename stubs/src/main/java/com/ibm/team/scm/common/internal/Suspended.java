// Stand-in for the source-control API library: the model side of the record of a change set that a contributor suspended.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IChangeSetHandle;

public interface Suspended extends SimpleItem, SuspendedHandle {

    IChangeSetHandle getChangeSet();

    void setChangeSet(IChangeSetHandle value);

    IContributorHandle getContributor();

    void setContributor(IContributorHandle value);
}
