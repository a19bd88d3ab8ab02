// Stand-in for the source-control API library: data-transfer object ConsolidatedChangeSetInfo.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetInfo;
import java.util.Date;

public interface ConsolidatedChangeSetInfo extends IConsolidatedChangeSetInfo {
    void setItemId(UUID value);
    void setAuthor(IContributorHandle value);
    void setComment(String value);
    void setLastChangeDate(Date value);
    void setActive(boolean value);
    void setLastUpdateDate(Date value);
}
