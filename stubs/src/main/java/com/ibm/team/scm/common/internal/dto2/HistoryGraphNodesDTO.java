// Stand-in for the source-control API library: data-transfer object HistoryGraphNodesDTO.
package com.ibm.team.scm.common.internal.dto2;

import java.util.List;

public interface HistoryGraphNodesDTO {
    List<HistoryGraphNodeDTO> getNodes();
}
