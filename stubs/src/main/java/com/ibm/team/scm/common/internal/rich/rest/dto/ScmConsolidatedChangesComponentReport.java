// Stand-in for the source-control API library: the consolidated changes in one component.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

/**
 * Declares only getters and setters; the three lists have getters alone, with no setters.
 */
public interface ScmConsolidatedChangesComponentReport {

    String getComponentId();

    void setComponentId(String componentId);

    String getComponentName();

    void setComponentName(String componentName);

    boolean isComplete();

    void setComplete(boolean complete);

    int getInaccessibleCount();

    void setInaccessibleCount(int inaccessibleCount);

    int getNextPageDescriptor();

    void setNextPageDescriptor(int nextPageDescriptor);

    List<ScmConsolidatedParentInfo> getParentInfos();

    List<ScmConsolidatedItemChanges> getItemChanges();

    List<ScmConsolidatedChangeSetInfo> getChangeSetInfos();
}
