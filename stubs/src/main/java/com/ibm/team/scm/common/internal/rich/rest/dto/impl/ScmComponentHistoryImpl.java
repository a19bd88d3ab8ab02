// Stand-in for the source-control API library: the plain implementation of ScmComponentHistory,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry;
import java.util.ArrayList;
import java.util.List;

public class ScmComponentHistoryImpl implements ScmComponentHistory {

    private ScmHandle context;
    private String componentItemId;
    private final List<ScmHistoryEntry> historyEntries = new ArrayList<ScmHistoryEntry>();

    public ScmHandle getContext() {
        return context;
    }

    public void setContext(ScmHandle context) {
        this.context = context;
    }

    public String getComponentItemId() {
        return componentItemId;
    }

    public void setComponentItemId(String componentItemId) {
        this.componentItemId = componentItemId;
    }

    public List<ScmHistoryEntry> getHistoryEntries() {
        return historyEntries;
    }
}
