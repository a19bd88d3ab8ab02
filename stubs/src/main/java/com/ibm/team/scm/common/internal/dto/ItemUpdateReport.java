// Stand-in for the source-control API library: data-transfer object ItemUpdateReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

public interface ItemUpdateReport extends IItemUpdateReport {
    void setComponent(IComponentHandle value);
    IVersionableHandle getItem();
    void setItem(IVersionableHandle value);
    UUID getPreviousStateId();
    void setPreviousStateId(UUID value);
    UUID getNewCurrentStateId();
    void setNewCurrentStateId(UUID value);
    IComponentHandle getPreviousComponent();
    void setPreviousComponent(IComponentHandle value);
    /** @return the component the item was in before, or its component if it did not move */
    IComponentHandle getPriorComponent();
}
