// Stand-in for the source-control API library: the plain implementation of
// ScmConsolidatedParentInfo, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedParentInfo;
import java.util.ArrayList;
import java.util.List;

public class ScmConsolidatedParentInfoImpl implements ScmConsolidatedParentInfo {

    private String itemId;
    private final List<Integer> affectedItemIndices = new ArrayList<Integer>();

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public List<Integer> getAffectedItemIndices() {
        return affectedItemIndices;
    }
}
