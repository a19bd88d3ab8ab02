package com.ibm.team.scm.service.internal.tasks;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.service.internal.ConfigurationsToSaveDescriptor;
import com.ibm.team.scm.service.internal.IAbstractScmService;

/**
 * Internal SCM service interface.
 */
public interface IInternalScmService extends IAbstractScmService {
    
    /**
     * Both arrays are read by the same index, so useEraContentHandles must be at least as long as
     * historyGraphNodes. Nodes that already have a cached configuration are skipped.
     */
    void cacheHistoryConfigurations(String[] historyGraphNodes, boolean[] useEraContentHandles) throws TeamRepositoryException;

    /**
     * Saves a new configuration in transaction if a configuration does not already exist for all the provided
     * descriptors
     * 
     * @throws TeamRepositoryException
     */
    void cacheConfigurations(ConfigurationsToSaveDescriptor configSaveDescs) throws TeamRepositoryException;

    /**
     * Remove monitors older than the provide number of seconds
     */
    void pruneProgressMonitors(long seconds) throws TeamRepositoryException;
    
    /**
     * @return true if we should encourage unique component names
     */
    boolean encourageUniqueComponentNames() throws TeamRepositoryException;
    
    /**
     * @return the maximum number of entries allowed in an era
     */
    int getMaximumEraSize();
    
    /**
     * @return true if validation is enabled
     */
    boolean isValidationEnabled();
 
    /**
     * @return true if distributed is enabled
     */
    boolean isDistributedEnabled();
        
    /**
     * @return true if hierarchical component support is enabled
     */
    boolean isHierarchicalComponentsEnabled();
    
    /**
     * @return true if LCA is enabled
     */
    boolean isLcaEnabled();
    
    /**
     * Get the proxy host to use in replication
     */
    String getProxyHost();

    /**
     * Get the proxy port
     */
    int getProxyPort();

    /**
     * Get the proxy username to use
     *
     */
    String getProxyUserName();

    /**
     * Get the proxy password to use
     */
    String getProxyPassword();
    
    /**
     * Get the fetch threshold for tracing
     */
    int getTracingThreshold();
    
    /**
     * Returns the illegal filename characters from the configuration.
     */
    String getIllegalFilenameCharacters();
    
    /**
     * Returns true if trailing spaces are allowed in filenames otherwise false
     */
    boolean allowTrailingSpaceInFilename();
    
    /**
     * Returns the maximum number of compare requests allowed
     */
    int getMaximumCompareRequests();
}
