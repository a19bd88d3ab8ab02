// Stand-in for the source-control API library: data-transfer object ChangeSetSearchCriteria.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import java.sql.Timestamp;

public interface ChangeSetSearchCriteria extends IChangeSetSearchCriteria {
    IContributorHandle getAuthor();
    IComponentHandle getComponent();
    IVersionableHandle getItem();
    Timestamp getModifiedAfter();
    Timestamp getModifiedBefore();
    boolean isOldestFirst();
    boolean getSearchIntermediatesForItem();
    IContributorHandle getSuspendedBy();
    IBaselineHandle getBaseline();
    IWorkspaceHandle getWorkspace();
    int getChangeType();
    String getName();
    UUID getSourceId();
}
