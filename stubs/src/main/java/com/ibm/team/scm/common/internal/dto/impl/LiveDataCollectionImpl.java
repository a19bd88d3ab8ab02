// Stand-in for the source-control API library: the plain implementation of LiveDataCollection;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.dto.ItemHandleList;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import java.util.ArrayList;
import java.util.List;

public class LiveDataCollectionImpl implements LiveDataCollection {
    private final List<HistoryGraphNodeDTO> activeHistoryGraphNodes = new ArrayList<>();
    private final List<IBaselineSet> baselineSets = new ArrayList<>();
    private final List<LiveWorkspaceData> workspaceData = new ArrayList<>();

    @Override
    public List<HistoryGraphNodeDTO> getActiveHistoryGraphNodes() {
        return activeHistoryGraphNodes;
    }

    @Override
    public List<IBaselineSet> getBaselineSets() {
        return baselineSets;
    }

    @Override
    public List<LiveWorkspaceData> getWorkspaceData() {
        return workspaceData;
    }

    private final ItemHandleList<ChangeSet> activeChangeSets = new ItemHandleList<>();

    @Override
    public ItemHandleList<ChangeSet> getActiveChangeSets() {
        return activeChangeSets;
    }

    @Override
    public LiveWorkspaceData findWorkspaceData(IWorkspaceHandle workspace) {
        for (LiveWorkspaceData data : workspaceData) {
            if (data.getWorkspace() != null && data.getWorkspace().sameItemId(workspace)) {
                return data;
            }
        }
        return null;
    }
}
