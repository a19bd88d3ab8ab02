// Stand-in for the source-control API library: what the server supports.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmServerInfo {

    boolean isComponentHierarchiesEnabled();

    void setComponentHierarchiesEnabled(boolean componentHierarchiesEnabled);
}
