// Stand-in for the source-control API library: data-transfer object WorkspaceItemListResult.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface WorkspaceItemListResult extends WorkspaceOperationResult {
    List getItems();
    void unsetItems();
}
