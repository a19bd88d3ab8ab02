// Stand-in for the source-control API library: the plain implementation of HistoryGraphNodesDTO;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import java.util.ArrayList;
import java.util.List;

public class HistoryGraphNodesDTOImpl implements HistoryGraphNodesDTO {
    private final List<HistoryGraphNodeDTO> nodes = new ArrayList<>();

    @Override
    public List<HistoryGraphNodeDTO> getNodes() {
        return nodes;
    }
}
