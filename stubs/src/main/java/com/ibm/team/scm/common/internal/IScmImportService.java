// Stand-in for the source-control API library: the import service (import change sets, post-import baselines, close change sets).
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceImportResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;

public interface IScmImportService {

    WorkspaceImportResult importChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String changeSetComment, ICommitParameter parameter, long creationTime, IContributorHandle contributor, WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceItemListResult createPostImportBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, String name, String comment, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    WorkspaceItemListResult closeChangeSet(IWorkspaceHandle workspaceHandle, IChangeSetHandle changeSetHandle, long creationTime, IContributorHandle contributor, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
}
