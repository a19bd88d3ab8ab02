// Stand-in for the source-control API library: the model side of the link of a change set that moved items across components.
package com.ibm.team.scm.common.internal;

import java.util.List;

import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.scm.common.IVersionableHandle;

public interface CrossComponentLink extends Helper {

    ChangeHistoryHandle getEra();

    void setEra(ChangeHistoryHandle value);

    String getHistoryGraphNode();

    void setHistoryGraphNode(String value);

    List<IVersionableHandle> getItemsMoved();
}
