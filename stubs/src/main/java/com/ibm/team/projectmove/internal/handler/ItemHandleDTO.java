// Stand-in for the host's project move framework: one item state to copy, whether it is the
// item's current state, and the handler's own context for it.
package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.repository.common.IItemHandle;

public class ItemHandleDTO {

    private final IItemHandle itemHandle;
    private final boolean current;
    private final Object context;

    public ItemHandleDTO(IItemHandle itemHandle, boolean current) {
        this(itemHandle, current, null);
    }

    public ItemHandleDTO(IItemHandle itemHandle, boolean current, Object context) {
        this.itemHandle = itemHandle;
        this.current = current;
        this.context = context;
    }

    public IItemHandle getItemHandle() {
        return itemHandle;
    }

    public boolean isCurrent() {
        return current;
    }
}
