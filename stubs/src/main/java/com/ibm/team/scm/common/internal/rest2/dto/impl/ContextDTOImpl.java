// Stand-in for the source-control API library: the plain implementation of ContextDTO, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.rest2.dto.ContextDTO;

public class ContextDTOImpl implements ContextDTO {

    private UUID itemId;
    private String itemType;
    private String name;
    private boolean isStream;

    public UUID getItemId() {
        return itemId;
    }

    public void setItemId(UUID itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIsStream() {
        return isStream;
    }

    public void setIsStream(boolean isStream) {
        this.isStream = isStream;
    }
}
