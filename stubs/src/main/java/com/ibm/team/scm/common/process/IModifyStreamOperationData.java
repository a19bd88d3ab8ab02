// Stand-in for the source-control API library: what a stream modification is about, for the process
// advisors: the stream, the kind of operation, the changes by identifier, the name of an added
// snapshot.
package com.ibm.team.scm.common.process;

import com.ibm.team.scm.common.IWorkspaceHandle;

public interface IModifyStreamOperationData {

    IWorkspaceHandle getTargetWorkspace();

    boolean isOperationType(int operationType);

    /** The change with the identifier, or null. */
    IStreamChange getChange(String identifier);

    String getAddedBaselineSetName();
}
