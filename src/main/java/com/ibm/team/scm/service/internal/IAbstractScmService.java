package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import org.apache.commons.logging.Log;

/**
 * These are the core services an SCM service exposes to internal helpers.
 */
public interface IAbstractScmService {

    /**
     * Obtains and returns an instance of the given service interface.
     * @param intf the service interface
     * @return instance of the service
     */
    public <T> T getService(Class<T> intf);
    
    public IRepositoryItemService getRepositoryItemServiceForScm() throws TeamRepositoryException;
    
    public Log getLog();

	public IContributorHandle getAuthenticatedContributor();

	/**
	 * This member has no public modifier, but as an interface member it is public anyway.
	 */
	String getRequestRepositoryURL();
	
	/**
	 * This may throw, so callers cannot assume a mediator is always available.
	 */
	public IScmDataMediator getScmMediator() throws TeamRepositoryException;
}
