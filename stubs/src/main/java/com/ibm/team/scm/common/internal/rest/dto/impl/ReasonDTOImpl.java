// Stand-in for the source-control API library: the plain implementation of ReasonDTO, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.ReasonDTO;

public class ReasonDTOImpl implements ReasonDTO {

    private String label;
    private String location;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
