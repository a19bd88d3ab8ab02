// Stand-in for the source-control API library: the query service over workspaces, components, baselines, snapshots, change sets and locks.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.dto.IChangeSetFlowReport;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.dto.ILockSearchResult;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;

public interface IScmQueryService {

    /** The most values one IN condition of a query may list. */
    int getMaxParmForInOperation();

    ItemQueryResult findBaselineSets(IBaselineSetSearchCriteria criteria, int maxResultSize, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ItemQueryResult findBaselines(IBaselineSearchCriteria criteria, int maxResultSize, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ItemQueryResult findComponents(IComponentSearchCriteria criteria, int maxResultSize, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ItemQueryResult findWorkspaces(IWorkspaceSearchCriteria criteria, int maxResultSize, IRepositoryProgressMonitorHandle progress) throws TeamRepositoryException;

    IItemQueryPage findWorkspacesByName(String namePattern, boolean matchWorkspaces, boolean matchStreams, boolean matchOwners, int pageSize, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeSetHandle[] findChangeSets(IChangeSetSearchCriteria criteria, int maxResults, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IChangeSetFlowReport[] findWhereChangeSetsHaveFlowed(IWorkspaceHandle workspaceHandle, int flowFlags, IChangeSetHandle[] changeSetHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    IAuditableHandle[] findComponentOwners(IComponentHandle[] components, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException;

    ILockSearchResult findLocks(ILockSearchCriteria criteria, int maxResults, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

    ILocateChangeSetsSearchResult[] findLocateChangeSets(ILocateChangeSetsSearchCriteria scope, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
}
