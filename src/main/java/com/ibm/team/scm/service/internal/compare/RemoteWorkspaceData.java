/*
 * Represents a workspace in a remote repository as one side of a comparison, backed by a workspace
 * description fetched over HTTP. The constructor builds an HttpClient from the internal SCM
 * service and the repository descriptor. updateWorkspaceComponentInfo posts a
 * WorkspaceDescriptionRequest, limited by any components given earlier through setLocalComponents,
 * and stores the result. The handle, component, basis, change set and time getters all read that
 * stored result, so they need updateWorkspaceComponentInfo to have run first. Component data is
 * handed out as RemoteComponentData objects sharing the same client, and dispose releases that
 * client's idle connections.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.replication.WorkspaceDescriptionRequest;
import com.ibm.team.scm.service.internal.replication.WorkspaceDescriptionResult;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;

public class RemoteWorkspaceData extends AbstractWorkspaceData{

    private final ScmTransactionContext rtc;
    private final RemoteRepoDescriptor repositoryDescriptor;
    /**
     * Stays null until updateWorkspaceComponentInfo runs, and is replaced by a fresh fetch on each
     * later call.
     */
    private WorkspaceDescriptionResult workspaceDescription;
    private final ComponentFilter filter;
    private final IWorkspaceHandle workspaceHandle;
    /* for an initial compare, limit which local components are returned */
    private Set<UUID> localComponents;
    /**
     * One client serves the description fetch and every RemoteComponentData created here, so
     * dispose affects all of them.
     */
    private HttpClient httpClient;
    private final boolean isPreflightCompare;
    
    
    public RemoteWorkspaceData(IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor repositoryDescriptor, ComponentFilter filter,  boolean isPreflightCompare, ScmTransactionContext rtc) throws TeamRepositoryException {
        super(REMOTE);
        this.workspaceHandle = workspaceHandle;
        this.repositoryDescriptor = repositoryDescriptor;
        this.filter = filter;
        this.isPreflightCompare = isPreflightCompare;
        this.rtc = rtc;
        
        IAbstractScmService abstractSvc = rtc.service(IInternalScmService.class);

        // The client is built here rather than per request, so a compare reuses one connection
        // manager.
        httpClient = ReplicationUtil.createHttpClient(abstractSvc.getService(IInternalScmService.class), repositoryDescriptor);
    }

    /**
     * Any reply other than a WorkspaceDescriptionResult, including null, becomes a
     * TeamRepositoryException with a localized message instead of a cast failure.
     */
    private static WorkspaceDescriptionResult fetchWorkspaceDescription(HttpClient hc,  IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor repositoryDescriptor, Set<UUID> localComponents, ComponentFilter filter) throws TeamRepositoryException {
        WorkspaceDescriptionRequest rwd = new WorkspaceDescriptionRequest(workspaceHandle, localComponents, filter);
        Object object = rwd.postRequest(repositoryDescriptor, hc);
         
        if(object instanceof WorkspaceDescriptionResult ) {
            return (WorkspaceDescriptionResult)object;
        }
        throw new TeamRepositoryException(Messages.getString("RemoteWorkspaceDataForComparison_0")); //$NON-NLS-1$
    }

    public void dispose() {
        // An idle timeout of 0 closes every connection that is idle right now, while connections
        // still in use are left open.
        httpClient.getHttpConnectionManager().closeIdleConnections(0);
    }
    public void updateWorkspaceComponentInfo(ChangeHistorySyncReport report,
            Collection<WorkspaceUtils.WorkspaceComponentEntries> localWorkspaceComponentEntries) throws TeamRepositoryException {
        // The remote description is fetched before the superclass update runs, so the getters
        // already read the new state while it runs.
        workspaceDescription = fetchWorkspaceDescription(httpClient, workspaceHandle, repositoryDescriptor, localComponents, filter);
        super.updateWorkspaceComponentInfo(report, localWorkspaceComponentEntries);
    }
    
    public boolean isDistributed() {
        return true;
    }

    public IWorkspaceHandle getWorkspaceHandle() {
       return workspaceDescription.getWorkspaceHandle();
    }

    public Set<UUID> getComponentIds() {
        return workspaceDescription.getComponentIds();
    }

    public void addChangeHistoryTimeDependency(UUID componentId) throws TeamRepositoryException {
        // nop        
    }

    public IComponentData getChangeHistoryDescriptor(UUID componentId) {
        // Each call builds a new RemoteComponentData, which is not cached, and passes it the basis
        // taken from the stored description.
        return new RemoteComponentData(componentId, workspaceDescription, getBasisForComponent(componentId), repositoryDescriptor, isPreflightCompare, httpClient, rtc);
    }

    public List<ChangeSetHandle> getChangeSetsAfterBasis(UUID componentId) throws TeamRepositoryException {
       return workspaceDescription.getChangeSetsAfterBasis(componentId);
    }

    public BaselineHandle getBasisForComponent(UUID componentId) {
        return workspaceDescription.getBasisForComponent(componentId);
    }

    protected IWorkspaceHandle getWorkspaceStateHandle() {
        // The handle comes from the fetched description, not from the handle given to the
        // constructor.
        return workspaceDescription.getWorkspaceHandle();
    }

    public long getWorkspaceTime() {
        return workspaceDescription.getTime();
    }

    public void setLocalComponents(Set<UUID> localComponents) {
       // Only the reference is stored, and it takes effect at the next
       // updateWorkspaceComponentInfo call.
       this.localComponents = localComponents;
        
    }
}
