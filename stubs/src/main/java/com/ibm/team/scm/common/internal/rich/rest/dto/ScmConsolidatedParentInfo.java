// Stand-in for the source-control API library: a parent folder in a consolidated changes report,
// with the indices of the item changes under it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmConsolidatedParentInfo {

    String getItemId();

    void setItemId(String itemId);

    List<Integer> getAffectedItemIndices();
}
