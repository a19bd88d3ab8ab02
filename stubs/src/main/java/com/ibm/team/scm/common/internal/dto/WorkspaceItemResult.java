// Stand-in for the source-control API library: data-transfer object WorkspaceItemResult.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.IItemHandle;

public interface WorkspaceItemResult extends WorkspaceOperationResult {
    IItemHandle getItem();
    void setItem(IItemHandle value);
}
