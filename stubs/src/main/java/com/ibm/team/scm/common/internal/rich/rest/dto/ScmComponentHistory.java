// Stand-in for the source-control API library: the change history of a component in a context.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmComponentHistory {

    ScmHandle getContext();

    void setContext(ScmHandle context);

    String getComponentItemId();

    void setComponentItemId(String componentItemId);

    List<ScmHistoryEntry> getHistoryEntries();
}
