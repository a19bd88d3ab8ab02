// Stand-in for the source-control API library: data-transfer object ComponentEquivalentsEntry.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;
import java.util.Map;

public interface ComponentEquivalentsEntry {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    List<IChangeSetHandle> getIncomingChangeSets();
    List<IChangeSetHandle> getOutgoingChangeSets();
    /** @return the sets of equivalent change sets, by change set id */
    Map<UUID, EquivalentsSet> getEquivalents();
}
