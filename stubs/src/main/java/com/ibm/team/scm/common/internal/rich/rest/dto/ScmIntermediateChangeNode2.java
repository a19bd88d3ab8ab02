// Stand-in for the source-control API library: an intermediate change node with the version
// identifier of its state.
package com.ibm.team.scm.common.internal.rich.rest.dto;

public interface ScmIntermediateChangeNode2 extends ScmIntermediateChangeNode {

    ScmVersionableIdentifier getVersionIdentifier();

    void setVersionIdentifier(ScmVersionableIdentifier versionIdentifier);
}
