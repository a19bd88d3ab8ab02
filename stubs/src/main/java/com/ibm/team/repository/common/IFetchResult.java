// Stand-in for the host platform: the outcome of a permission-aware fetch: the items fetched and
// the handles that were not found or not readable.
package com.ibm.team.repository.common;

import java.util.List;

public interface IFetchResult {

    List<IItem> getRetrievedItems();

    List<IItemHandle> getNotFoundItems();

    List<IItemHandle> getPermissionDeniedItems();
}
