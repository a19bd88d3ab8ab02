// Stand-in for the source-control API library: the delta of an operation that changed the history of a
// workspace: the workspace, where the history came from, and the update report.
package com.ibm.team.scm.common.process;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

public interface IChangeHistoryModificationDelta extends IScmDelta {

    IWorkspaceHandle getTargetWorkspace();

    IContextHandle getHistorySource();

    IUpdateReport getUpdateReport() throws TeamRepositoryException;
}
