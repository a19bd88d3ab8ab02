// Stand-in for the source-control API library: the model side of a configuration (the selected states of a component).
package com.ibm.team.scm.common.internal;

import java.util.List;

import com.ibm.team.repository.common.model.SimpleItem;

public interface Configuration extends SimpleItem, ConfigurationHandle {

    List<StateSelection> getSelections();

    long getNumSelections();

    void setNumSelections(long value);

    long getNumSelectionsInBase();

    void setNumSelectionsInBase(long value);

    ConfigurationHandle getBaseConfiguration();

    void setBaseConfiguration(ConfigurationHandle value);

    ConfigurationHandle getOverridesConfiguration();

    void setOverridesConfiguration(ConfigurationHandle value);

    ChangeHistoryHandle getChangeHistory();

    void setChangeHistory(ChangeHistoryHandle value);

    String getHistoryGraphNode();

    void setHistoryGraphNode(String value);
}
