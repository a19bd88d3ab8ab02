// Stand-in for the source-control API library: the tools service (find a change set, last modification records).
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public interface IScmToolsService {

    String findChangeSet(IChangeSetHandle cs, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    FolderLastModifiedInWorkspaceEntry[] getLastModificationRecords(IWorkspaceHandle ws, IComponentHandle comp) throws TeamRepositoryException;
}
