// Stand-in for the source-control API library: data-transfer object EraDescriptor.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import java.util.List;

public interface EraDescriptor {
    List getRecentEntries();
    void setPreviousEra(ChangeHistoryHandle value);
}
