// Stand-in for the source-control API library: the plain implementation of BasicProcessAreaDTO,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest2.dto.BasicProcessAreaDTO;

public class BasicProcessAreaDTOImpl implements BasicProcessAreaDTO {

    private String name;
    private String itemID;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }
}
