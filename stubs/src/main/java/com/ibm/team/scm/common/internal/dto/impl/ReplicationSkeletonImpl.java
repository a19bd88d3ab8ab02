// Stand-in for the source-control API library: the plain implementation of ReplicationSkeleton;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ItemHandleList;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.ReplicationSkeleton;
import java.util.ArrayList;
import java.util.List;

public class ReplicationSkeletonImpl implements ReplicationSkeleton {
    private final List<String> historyGraphNodes = new ArrayList<>();
    private LiveDataCollection liveData;
    private String componentConfiguration;

    @Override
    public List<String> getHistoryGraphNodes() {
        return historyGraphNodes;
    }

    @Override
    public LiveDataCollection getLiveData() {
        return liveData;
    }

    @Override
    public void setLiveData(LiveDataCollection value) {
        this.liveData = value;
    }

    @Override
    public String getComponentConfiguration() {
        return componentConfiguration;
    }

    @Override
    public void setComponentConfiguration(String value) {
        this.componentConfiguration = value;
    }

    private final ItemHandleList<IAuditableHandle> auditableItemHandles = new ItemHandleList<>();

    @Override
    public ItemHandleList<IAuditableHandle> getAuditableItemHandles() {
        return auditableItemHandles;
    }

    private final ItemHandleList<ISimpleItemHandle> simpleItemHandles = new ItemHandleList<>();

    @Override
    public ItemHandleList<ISimpleItemHandle> getSimpleItemHandles() {
        return simpleItemHandles;
    }

    private final ItemHandleList<IVersionableHandle> unmanagedItemHandles = new ItemHandleList<>();

    @Override
    public ItemHandleList<IVersionableHandle> getUnmanagedItemHandles() {
        return unmanagedItemHandles;
    }

    @Override
    public LiveWorkspaceData findLiveWorkspace(IWorkspaceHandle workspace) {
        return liveData == null ? null : liveData.findWorkspaceData(workspace);
    }

    @Override
    public boolean isSetComponentConfiguration() {
        return componentConfiguration != null;
    }
}
