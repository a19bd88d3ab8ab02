// Stand-in for the source-control API library: the plain implementation of LiveWorkspaceData;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.LiveEraWrapper;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import java.util.ArrayList;
import java.util.List;

public class LiveWorkspaceDataImpl implements LiveWorkspaceData {
    private Workspace workspace;
    private final List<LiveEraWrapper> liveEras = new ArrayList<>();

    @Override
    public Workspace getWorkspace() {
        return workspace;
    }

    @Override
    public void setWorkspace(Workspace value) {
        this.workspace = value;
    }

    @Override
    public List<LiveEraWrapper> getLiveEras() {
        return liveEras;
    }

    @Override
    public void unsetWorkspace() {
        this.workspace = null;
    }
}
