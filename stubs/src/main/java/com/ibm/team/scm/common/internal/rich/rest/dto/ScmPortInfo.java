// Stand-in for the source-control API library: where a change set was ported from.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmPortInfo {

    String getSourcePortId();

    void setSourcePortId(String sourcePortId);

    String getOriginalPortId();

    void setOriginalPortId(String originalPortId);

    String getPortTypeId();

    void setPortTypeId(String portTypeId);
}
