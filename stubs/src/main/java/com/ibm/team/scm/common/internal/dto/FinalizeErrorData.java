// Stand-in for the source-control API library: data-transfer object FinalizeErrorData.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;

public interface FinalizeErrorData {
    void setItemOrphaned(IVersionableHandle value);
    void setMissingParent(IVersionableHandle value);
}
