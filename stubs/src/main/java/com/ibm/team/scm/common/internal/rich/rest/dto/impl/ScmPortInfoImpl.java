// Stand-in for the source-control API library: the plain implementation of ScmPortInfo, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPortInfo;

public class ScmPortInfoImpl implements ScmPortInfo {

    private String sourcePortId;
    private String originalPortId;
    private String portTypeId;

    public String getSourcePortId() {
        return sourcePortId;
    }

    public void setSourcePortId(String sourcePortId) {
        this.sourcePortId = sourcePortId;
    }

    public String getOriginalPortId() {
        return originalPortId;
    }

    public void setOriginalPortId(String originalPortId) {
        this.originalPortId = originalPortId;
    }

    public String getPortTypeId() {
        return portTypeId;
    }

    public void setPortTypeId(String portTypeId) {
        this.portTypeId = portTypeId;
    }
}
