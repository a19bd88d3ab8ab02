// Stand-in for the source-control API library: a list of handles of one kind that also takes
// handles typed by their base interface; such a handle must be of the list's kind.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;

import com.ibm.team.repository.common.IItemHandle;

public class ItemHandleList<T extends IItemHandle> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /** Adds a handle given by its base interface; it must be of the list's kind. */
    @SuppressWarnings("unchecked")
    public boolean add(IItemHandle handle) {
        return super.add((T) handle);
    }
}
