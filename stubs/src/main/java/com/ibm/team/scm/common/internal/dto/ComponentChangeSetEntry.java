// Stand-in for the source-control API library: data-transfer object ComponentChangeSetEntry.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;

public interface ComponentChangeSetEntry {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    List<IChangeSetHandle> getChangeSets();
}
