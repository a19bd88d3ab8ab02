// Stand-in for the source-control API library: the delta of an operation that adds history (components,
// baselines and change sets) from a source to a target workspace.
package com.ibm.team.scm.common.process;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;

public interface IChangeHistoryAddOperandDelta extends IScmDelta {

    List<IComponentHandle> getComponents();

    IBaselineHandle getBaseline(IComponentHandle component) throws TeamRepositoryException;

    Iterable<IChangeSetHandle> getAdditionalBaselineChangeSets(IComponentHandle component) throws TeamRepositoryException;

    Iterable<IChangeSetHandle> getAdditionalChangeSets(IComponentHandle component) throws TeamRepositoryException;

    ServiceHistoryProvider getSource(IComponentHandle component) throws TeamRepositoryException;

    IWorkspaceHandle getSourceWorkspace();

    IWorkspaceHandle getTargetWorkspace();
}
