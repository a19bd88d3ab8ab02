/*
 * Gives REST handlers lazy, cached access to the server services of one IAbstractScmService, along
 * with the client locale given at construction. Each service getter asks the context for its
 * service on the first call and keeps the result in a field, all under the instance lock, so
 * concurrent callers share one lookup. getServerItemProvider combines six of these services with
 * the request URL and the authenticated contributor. It builds a new ServerItemProvider on every
 * call.
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.IScmFsService;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.util.Locale;

import org.apache.commons.logging.Log;

/**
 * Holds various IService objects for a given service.
 */
public class ServiceHelperForScm {
    /**
     * Source of every service, the log, the request URL and the contributor; it is fixed for the
     * lifetime of the helper.
     */
    private final IAbstractScmService context;
    /**
     * Each service field from here on stays null until its getter first runs.
     */
    private IScmService scmService;
    private IRepositoryItemService repositoryItemService;
    private IScmItemService scmItemService;
    private IServerSideVersionedContentService contentService;
    private IScmFsService scmFsService;
    private IScmQueryService scmQueryService;
    private IServerQueryService queryService;
    private ITransactionService transactionService;
    private IInternalTransactionService internalTransactionService;
    private IComponentMetadataProviderManagerService componentMetadataProviderManagerService;
    private IAccessGroupService accessGroupService;
    private final Locale locale;


    public ServiceHelperForScm(IAbstractScmService abstractScmService, Locale locale) {
        super();
        this.context = abstractScmService;
        this.locale = locale;
    }


    /**
     * synchronized makes the null check and the assignment atomic per instance. If the context
     * returns null, the field stays null and the lookup is repeated on the next call.
     */
    public synchronized IScmFsService getScmFsService() {
        if (scmFsService == null) {
            scmFsService = context.getService(IScmFsService.class);
        }
        return scmFsService;
    }


    public synchronized IScmService getScmService() {
        if (scmService == null) {
            scmService = context.getService(IScmService.class);
        }
        return scmService;
    }

    /**
     * Unlike the other getters, this one uses a dedicated context method rather than getService.
     * If that method throws TeamRepositoryException, the field stays null and a later call tries
     * again.
     */
    public synchronized IRepositoryItemService getRepoItemService() throws TeamRepositoryException {
        if (repositoryItemService == null) {
            repositoryItemService = context.getRepositoryItemServiceForScm();
        }
        return repositoryItemService;
    }

    public synchronized IServerSideVersionedContentService getContentService() {
        if (contentService == null) {
            contentService = context.getService(IServerSideVersionedContentService.class);
        }
        return contentService;
    }


    public synchronized IScmItemService getScmItemService() {
        if (scmItemService == null) {
            scmItemService = context.getService(IScmItemService.class);
        }
        return scmItemService;
    }

    public synchronized IScmQueryService getScmQueryService() {
        if (scmQueryService == null) {
            scmQueryService = context.getService(IScmQueryService.class);
        }
        return scmQueryService;
    }

    public synchronized IServerQueryService getQueryService() {
        if (queryService == null) {
            queryService = context.getService(IServerQueryService.class);
        }
        return queryService;
    }

    public synchronized ITransactionService getTransactionService()     {
        if (transactionService == null) {
            transactionService = context.getService(ITransactionService.class);
        }
        return transactionService;
    }

    public synchronized IAccessGroupService getAccessGroupService() {
        if (accessGroupService == null) {
            accessGroupService = context.getService(IAccessGroupService.class);
        }
        return accessGroupService;
    }

    public synchronized IInternalTransactionService getInternalTransactionService() {
        if (internalTransactionService == null) {
            internalTransactionService = context.getService(IInternalTransactionService.class);
        }
        return internalTransactionService;
    }

    public synchronized IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        if (componentMetadataProviderManagerService == null) {
            componentMetadataProviderManagerService = context.getService(IComponentMetadataProviderManagerService.class);
        }
        return componentMetadataProviderManagerService;
    }

    /**
     * Not cached, so each call builds a fresh provider. Because getRepoItemService can throw, this
     * method may fail before any provider is built.
     */
    public ServerItemProvider getServerItemProvider() throws TeamRepositoryException {
        return new ServerItemProvider(context,
                getScmService(),
                getRepoItemService(),
                getQueryService(),
                getScmQueryService(),
                getTransactionService(),
                getRequestRepositoryURL(),
                getAuthenticatedContributor());
    }

    /**
     * Read from the context on every call rather than cached, so it reflects whatever the context
     * returns at that moment.
     */
    public IContributorHandle getAuthenticatedContributor() {
        return context.getAuthenticatedContributor();
    }

    public Log getLog() {
        return context.getLog();
    }

    public IAbstractScmService abstractScmService() {
        return context;
    }

    /**
     * Returns the locale passed to the constructor unchanged.
     */
    public Locale getClientLocale() {
        return locale;
    }

    /**
     * Delegates to the context on every call, like getAuthenticatedContributor.
     */
    public String getRequestRepositoryURL() {
        return context.getRequestRepositoryURL();
    }
}
