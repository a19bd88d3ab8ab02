// Stand-in for the source-control API library: the plain implementation of UnresolvedItemDTO, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest2.dto.UnresolvedItemDTO;

public class UnresolvedItemDTOImpl implements UnresolvedItemDTO {

    private String itemId;
    private String itemType;
    private String itemNamespace;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemNamespace() {
        return itemNamespace;
    }

    public void setItemNamespace(String itemNamespace) {
        this.itemNamespace = itemNamespace;
    }
}
