// Stand-in for the source-control API library: data-transfer object ChangeSetLinkSummary.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;

public interface ChangeSetLinkSummary extends IChangeSetLinkSummary {
    void setChangeSet(IChangeSetHandle value);
    void setSummary(String value);
}
