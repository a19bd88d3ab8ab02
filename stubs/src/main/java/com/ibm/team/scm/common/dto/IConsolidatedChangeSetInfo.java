// Stand-in for the source-control API library: data-transfer object IConsolidatedChangeSetInfo.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import java.util.Date;

public interface IConsolidatedChangeSetInfo {
    UUID getItemId();
    IContributorHandle getAuthor();
    String getComment();
    Date getLastChangeDate();
    boolean isActive();
}
