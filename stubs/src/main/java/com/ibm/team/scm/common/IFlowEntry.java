// Stand-in for the source-control API library: a flow target of a workspace.
package com.ibm.team.scm.common;

public interface IFlowEntry {

    IFlowNodeHandle getFlowNode();

    String getRemoteRepositoryURI();
}
