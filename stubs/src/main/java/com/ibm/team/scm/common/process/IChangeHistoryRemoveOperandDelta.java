// Stand-in for the source-control API library: the delta of an operation that removes change sets from
// the history of a target workspace.
package com.ibm.team.scm.common.process;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface IChangeHistoryRemoveOperandDelta extends IScmDelta {

    List<IComponentHandle> getComponents();

    Iterable<IChangeSetHandle> getRemovalChangeSets(IComponentHandle component) throws TeamRepositoryException;

    IWorkspaceHandle getSourceWorkspace();

    IWorkspaceHandle getTargetWorkspace();
}
