package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.Merger;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** This the SCM equivalent of the FS service.
 *
 */
public interface IScmFsService {


    /**
     * Get the entire history for a particular versionable item.
     * 
     * @param versionableHandle the versionable item.
     * @param options options to create the history.
     * @param initialSize
     * @return the history information for the item.
     * @throws TeamRepositoryException
     */
    public ItemHistoryResult getHistoryChangeSets(IVersionableHandle versionableHandle, final ChangeHistory options, final int initialSize) throws TeamRepositoryException;

    /**
     * Find all possible ancestor of the items in the history of the configuration. The configuration
     * is the target, the items are the sources from which we are attempting to locate ancestors.
     * 
     * @param config
     * @param items
     * @return
     */
    public IAncestorReport[] locateAncestors(ConfigurationHandle config, IVersionableHandle[] items) throws TeamRepositoryException;
    
    /**
     * Retrieve the {@link ConfigurationHandle} associated with a given baseline
     * 
     * @param handle
     * @return the configuration associated with the baseline
     * @throws TeamRepositoryException
     */
    public ConfigurationHandle retrieveConfigHandleFromBaseline(IBaselineHandle handle) throws TeamRepositoryException;
    
    /**
     * Retrieve the {@link ConfigurationHandle} associated with a given workspace/component pair
     * 
     * @param workspace
     * @param component
     * @return the configuration associated with the pair
     * @throws TeamRepositoryException
     */
    public ConfigurationHandle retrieveConfigHandleFromWorkspace(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException;
    
    /**
     * Resolve a list of handles into their corresponding items 
     * from the given configuration.
     *  
     * @param config
     * @param handles
     * @param properties
     * @param syncTimes 
     * @return the items in the order of the handles
     * @throws TeamRepositoryException
     */
    public IVersionable[] retrieveItemsFromConfig(ConfigurationHandle config, IVersionableHandle[] handles, String[] properties, 
                                                    ISynchronizationTimes[] syncTimes) throws TeamRepositoryException;
    /**
     * Resolve list of handles and names into their corresponding folder entry reports
     *  from the given configuration.
     * 
     * @param config
     * @param handles
     * @param syncTimes
     * @return
     * @throws TeamRepositoryException
     */
    public FolderEntryReport[] retrieveChildrenOfItemsFromConfig(ConfigurationHandle config, IFolderHandle[] handles, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException;
    
    /**
     * 
     * @param syncTimes
     * @throws TeamRepositoryException
     */
    public void validateSyncTimes(ISynchronizationTimes[] syncTimes) throws TeamRepositoryException;
    
    /**
     * Lock up a set of workspaces and components. Open change sets will be forced closed.
     * 
     * @param workspaces
     */
	public void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> workspacesComponentsMap) throws TeamRepositoryException;

    /**
     * Fetches versionables from the remote repository described by the descriptor rather than from
     * the local one.
     */
    public  List<IVersionable> fetchRemoteVersionables(List<IVersionableHandle> handles, RemoteRepoDescriptor remote) throws TeamRepositoryException;
    
    /**
     * Retrieve a child folder handle of a configuration. The config must contain the parent folder state.
     * 
     * @param config
     * @param parent
     * @param name
     * @return
     */
    public  IVersionableHandle trustedGetChildByName(ConfigurationHandle config, IFolderHandle parent, String name) throws TeamRepositoryException;

    /**
     * Returns the history graph nodes under rootNodeId that affect any of the given items, as an
     * iterator.
     */
    public Merger.ScmIterator<HistoryGraphNode> getGraphNodesAffectingVersionableItems(String rootNodeId, IVersionableHandle[] vhArray) throws TeamRepositoryException;
 
}
