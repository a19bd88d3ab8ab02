// Stand-in for the source-control API library: the model side of a change history (an era of a component's history).
package com.ibm.team.scm.common.internal;

import java.util.List;

import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IComponentHandle;

public interface ChangeHistory extends SimpleItem, ChangeHistoryHandle {

    IComponentHandle getComponent();

    void setComponent(IComponentHandle value);

    ChangeHistoryHandle getPrevious();

    void setPrevious(ChangeHistoryHandle value);

    List<ChangeHistoryEntry> getRecentEntries();

    List<ChangeHistoryHandle> getCachedAllPrevious();

    ConfigurationHandle getCachedConfiguration();

    void setCachedConfiguration(ConfigurationHandle value);

    int getActiveCount();

    void setActiveCount(int value);
}
