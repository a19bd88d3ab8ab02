// Stand-in for the source-control API library: the proposed name and read scope of a new workspace
// made from a stream.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmNewWorkspaceConfigurationData {

    String getProposedName();

    void setProposedName(String proposedName);

    String getReadScope();

    void setReadScope(String readScope);

    ScmHandle getReadDefersTo();

    void setReadDefersTo(ScmHandle readDefersTo);
}
