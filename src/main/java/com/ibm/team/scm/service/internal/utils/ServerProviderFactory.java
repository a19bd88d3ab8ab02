/*
 * Creates the server-side SCM providers from one service context. The client capabilities, the SCM
 * provider and the process provider are made once in the constructor, and the same instances are
 * returned afterwards. getItemProvider and getLinkProvider build a new provider on each call, and
 * the item provider is wired with the request's repository URL and the authenticated contributor.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.providers.ClientCapabilities;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.common.providers.LinkProvider;
import com.ibm.team.scm.common.providers.ProcessProvider;
import com.ibm.team.scm.common.providers.ProviderFactory;
import com.ibm.team.scm.common.providers.ScmProvider;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.process.ClientVersionHelper;

public class ServerProviderFactory implements ProviderFactory {

    private final ClientCapabilities capabilities;
    private final IAbstractScmService context;
    private final IRepositoryItemService itemService;
    private final ScmServerProvider scmProvider;
    private ServerProcessProvider processProvider;

    public ServerProviderFactory(IAbstractScmService context,
            IRepositoryItemService itemService) throws TeamRepositoryException {
        // Captured once here; getClientVersion returns this value instead of asking
        // ClientVersionHelper again.
        this.capabilities = ClientVersionHelper.getClientVersion();
        this.context = context;
        this.itemService = itemService;
        this.scmProvider = new ScmServerProvider(context);
        this.processProvider = new ServerProcessProvider(context.getService(IProcessServerService.class));
    }

    public ItemProvider getItemProvider() {
        // Each call looks up the services from the context again and returns a new
        // ServerItemProvider. It passes in the item service given to this factory rather than one
        // taken from the context.
        return new ServerItemProvider(context, context
                .getService(IScmService.class), getItemService(), context
                .getService(IServerQueryService.class),context.getService(IScmQueryService.class),
                context.getService(ITransactionService.class),
                context.getRequestRepositoryURL(),
                context.getAuthenticatedContributor());
    }
    

    public LinkProvider getLinkProvider() {
        return new ServerLinkProvider(context);
    }
    public IRepositoryItemService getItemService() {
        return itemService;
    }
    public ScmProvider getScmProvider() {
        return scmProvider;
    }
    public ProcessProvider getProcessProvider() {
        return processProvider;
    }
    public ClientCapabilities getClientVersion() {
        return capabilities;
    }
}
