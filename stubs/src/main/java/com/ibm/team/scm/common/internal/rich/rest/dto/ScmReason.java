// Stand-in for the source-control API library: a reason for a change set (a linked item), by label
// and location.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmReason {

    String getLabel();

    void setLabel(String label);

    String getLocation();

    void setLocation(String location);
}
