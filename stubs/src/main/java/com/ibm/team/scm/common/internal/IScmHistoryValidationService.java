// Stand-in for the source-control API library: validates change sets, histories and
// workspaces.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface IScmHistoryValidationService {

    String validateChangeSet(IChangeSet cs, IComponent component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    String validateHistory(IWorkspaceHandle workspace, String owner, IComponent component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    String validateModifiedChangesets(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    String validateWorkspace(IWorkspaceHandle workspace, String owner, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
}
