// Stand-in for the source-control API library: the possible paths of the parent folders of
// consolidated changes in one component.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmConsolidatedChangeSetsPathReport {

    String getComponentId();

    void setComponentId(String componentId);

    List<ScmConsolidatedParentPathInfo> getParentPathInfos();
}
