// Stand-in for the source-control API library: the plain implementation of ScmItemHistory, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmItemHistory;
import java.util.ArrayList;
import java.util.List;

public class ScmItemHistoryImpl implements ScmItemHistory {

    private ScmHandle context;
    private String componentItemId;
    private ScmHandle versionableItem;
    private final List<String> currentPath = new ArrayList<String>();
    private final List historyEntries = new ArrayList();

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

    public ScmHandle getVersionableItem() {
        return versionableItem;
    }

    public void setVersionableItem(ScmHandle versionableItem) {
        this.versionableItem = versionableItem;
    }

    public List<String> getCurrentPath() {
        return currentPath;
    }

    public List getHistoryEntries() {
        return historyEntries;
    }
}
