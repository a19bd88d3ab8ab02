// Stand-in for the source-control API library: data-transfer object LiveWorkspaceData.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.internal.Workspace;
import java.util.List;

public interface LiveWorkspaceData {
    Workspace getWorkspace();
    void setWorkspace(Workspace value);
    List<LiveEraWrapper> getLiveEras();
    void unsetWorkspace();
}
