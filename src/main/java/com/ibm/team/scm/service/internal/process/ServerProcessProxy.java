/*
 * Server-side process proxy that forwards advice requests to the process server service for the
 * operation's own process area. It maps items to process areas through an item provider built once
 * in the constructor. It also hands back the repository root id, the authenticated contributor and
 * the services it was given. Component owners are looked up through the SCM query service, one
 * component per query.
 */
package com.ibm.team.scm.service.internal.process;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.process.ProcessProxy;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.ServerProviderFactory;

import org.eclipse.core.runtime.IProgressMonitor;

public class ServerProcessProxy extends ProcessProxy {

    private final UUID repoRoot;
    private final IProcessServerService processService;
    private final IRepositoryItemService itemService;
    private final IScmQueryService scmQuery;
    private final IContributorHandle contributor;
    /**
     * Built once per proxy from the service and item service; the service itself is not kept in a
     * field.
     */
    private ItemProvider provider;

    public ServerProcessProxy(UUID repoRoot, IAbstractScmService service,
            IProcessServerService processServerService, IRepositoryItemService itemService,
            IScmQueryService scm, IContributorHandle authenticatedContributor)
            throws TeamRepositoryException {

        this.repoRoot = repoRoot;
        this.processService = processServerService;
        this.itemService = itemService;
        this.contributor = authenticatedContributor;
        this.scmQuery = scm;
        this.provider = new ServerProviderFactory(service, itemService).getItemProvider();
    }

    /**
     * The monitor is not used; the process area comes from the operation, and that area's server
     * process does the advising.
     */
    public IOperationReport advise(AdvisableOperation operation, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return processService.getServerProcess(operation.getProcessArea()).advise(operation);
    }

    /**
     * Same lookup as advise, but asks the server process to advise and then execute.
     */
    public IOperationReport adviseAndExecute(AdvisableOperation operation, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return processService.getServerProcess(operation.getProcessArea()).adviseAndExecute(
            operation);
    }

    public IDevelopmentLine getDevelopmentLine(ITeamArea area, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // The monitor is not used.
        return processService.getDevelopmentLine(area);
    }

    public IContributorHandle getContributor() {
        return contributor;
    }

    /**
     * Requires item to be an IManagedItem because of the cast. Returns null when no process area
     * handle is found, and otherwise fetches the full process area through the provider with the
     * given monitor.
     */
    public IProcessArea getProcessArea(IItem item, IProgressMonitor monitor)
            throws TeamRepositoryException {
        IProcessAreaHandle pa = ProcessUtils.getProcessArea((IManagedItem) item, provider);
        if (pa != null)
            return (IProcessArea) provider.fetchItem(pa, monitor);
        return null;
    }

    public IProcessServerService getProcessService() {
        return processService;
    }

    public IRepositoryItemService getItemService() {
        return itemService;
    }

    public boolean ignoreProcessCancellationExceptions() {
        return false;
    }

    /**
     * Wraps the single component in a one-element array and takes element 0 of the result. Any
     * TeamRepositoryException is swallowed and reported as null.
     */
    protected IAuditableHandle getComponentOwner(IComponentHandle component) {
        try {
            return scmQuery.findComponentOwners(
                new IComponentHandle[] { component }, null /* no monitor */)[0];
        } catch (TeamRepositoryException e) {
            return null;
        }
    }

    public UUID getRepositoryRoot() {
        return repoRoot;
    }

}
