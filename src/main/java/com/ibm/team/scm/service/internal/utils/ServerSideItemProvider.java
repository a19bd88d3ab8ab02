package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;

/**
 * Server-only additions to ItemProvider: service lookup, the data mediator and configuration
 * lookup by graph node hash.
 */
public interface ServerSideItemProvider extends ItemProvider {
    public <T> T getService(Class<T> clazz);
    public boolean isRemote(IManagedItem remoteItem);
    
    public IScmDataMediator getScmMediator() throws TeamRepositoryException;
    
    /**
     * Get the configuration associated with a graph node, or <code>null</code>
     * if there isn't one
     * @param graphNodeHash
     * @return the configuration or <code>null</code>
     * @throws TeamRepositoryException
     */
    public ConfigurationHandle getConfiguration(String graphNodeHash) throws TeamRepositoryException;
    /**
     * ServerItemProvider throws UnsupportedOperationException for this call.
     */
    public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String hash) throws TeamRepositoryException;
}
