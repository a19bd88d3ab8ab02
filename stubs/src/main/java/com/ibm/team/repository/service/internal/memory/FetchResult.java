// Stand-in for the host platform: the outcome of a permission-aware fetch.
package com.ibm.team.repository.service.internal.memory;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;

final class FetchResult implements IFetchResult {

    final List<IItem> retrieved = new ArrayList<IItem>();
    final List<IItemHandle> notFound = new ArrayList<IItemHandle>();
    final List<IItemHandle> permissionDenied = new ArrayList<IItemHandle>();

    public List<IItem> getRetrievedItems() {
        return retrieved;
    }

    public List<IItemHandle> getNotFoundItems() {
        return notFound;
    }

    public List<IItemHandle> getPermissionDeniedItems() {
        return permissionDenied;
    }
}
