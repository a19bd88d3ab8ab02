// Stand-in for the source-control API library: the plain implementation of ProcessAreaDTO, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest2.dto.ProcessAreaDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ProcessRole;
import java.util.ArrayList;
import java.util.List;

public class ProcessAreaDTOImpl implements ProcessAreaDTO {

    private String name;
    private String itemID;
    private final List<ProcessRole> roles = new ArrayList<ProcessRole>();
    private final List<ProcessAreaDTO> children = new ArrayList<ProcessAreaDTO>();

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

    public List<ProcessRole> getRoles() {
        return roles;
    }

    public List<ProcessAreaDTO> getChildren() {
        return children;
    }
}
