// Stand-in for the source-control API library: data-transfer object ItemHistoryResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import java.util.List;

public interface ItemHistoryResult {
    List getChangeSets();
    void setCrossComponentLink(ChangeHistoryHandle value);
}
