// Stand-in for the source-control API library: the change history of one item in a component.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmItemHistory {

    ScmHandle getContext();

    void setContext(ScmHandle context);

    String getComponentItemId();

    void setComponentItemId(String componentItemId);

    ScmHandle getVersionableItem();

    void setVersionableItem(ScmHandle versionableItem);

    List<String> getCurrentPath();

    /** Holds ScmHistoryEntry entries. */
    List getHistoryEntries();
}
