// Stand-in for the source-control API library: the model side of a flow target of a workspace.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface FlowEntry extends Helper, IFlowEntry {

    IWorkspaceHandle getTargetWorkspace();

    void setTargetWorkspace(IWorkspaceHandle value);

    int getFlags();

    void setFlags(int value);

    RemoteDescriptor getRemoteDescriptor();

    void setRemoteDescriptor(RemoteDescriptor value);

    boolean isSetRemoteDescriptor();

    void unsetRemoteDescriptor();
}
