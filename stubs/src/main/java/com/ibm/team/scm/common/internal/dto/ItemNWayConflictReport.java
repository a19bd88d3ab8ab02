// Stand-in for the source-control API library: data-transfer object ItemNWayConflictReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemNWayConflictReport;

public interface ItemNWayConflictReport extends IItemNWayConflictReport {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    IVersionableHandle getItem();
    void setItem(IVersionableHandle value);
    UUID getPreviousStateId();
    void setPreviousStateId(UUID value);
}
