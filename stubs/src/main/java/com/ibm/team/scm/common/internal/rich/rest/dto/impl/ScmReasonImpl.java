// Stand-in for the source-control API library: the plain implementation of ScmReason, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmReason;

public class ScmReasonImpl implements ScmReason {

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
