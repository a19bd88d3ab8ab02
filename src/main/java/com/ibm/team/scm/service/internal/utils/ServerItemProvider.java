/*
 * Serves repository data to server-side SCM code by handing each request to the item, SCM, query
 * and transaction services passed to the constructor. Bulk fetches turn a handle list into an
 * array, make a single service call and copy the results back into a typed list. Configuration
 * lookups and the workspace component-entry listing run their queries inside transactions from the
 * transaction service. Each configuration lookup returns null for no match, the handle for one
 * match, and throws for more than one. Component entries for a workspace are fetched in batches no
 * larger than maxItemsPerRequest.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;
import com.ibm.team.scm.common.internal.query.BaseConfigurationQueryModel;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.IAbstractScmService;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Holds no mutable state: every field is final and set once in the constructor, so a single
 * instance can answer any sequence of calls.
 */
public class ServerItemProvider implements ServerSideItemProvider {

    /**
     * Used only by getService and getScmMediator, which pass straight through to it.
     */
    private final IAbstractScmService service;
    private final IScmService scmService;
    private final IRepositoryItemService itemService;
    private final IServerQueryService queryService;
    private final IScmQueryService scmQuery;
    private final ITransactionService txnSvc;
    private final String repoURL;
    /**
     * Stored as a handle only; getLoggedInContributor fetches the full item each time it is
     * called.
     */
    private final IContributorHandle contributor;

    
    /**
     * Stores the references without checking them, so a null argument fails only when a method
     * that uses that service runs.
     */
    public ServerItemProvider(IAbstractScmService serviceCalled,
            IScmService scmService, IRepositoryItemService itemService,
            IServerQueryService queryService, IScmQueryService scmQuery, ITransactionService txnSvc, String repoURL, IContributorHandle contributor) {
        service = serviceCalled;
        this.scmService = scmService;
        this.itemService = itemService;
        this.queryService = queryService;
        this.repoURL = repoURL;
        this.scmQuery = scmQuery;
        this.txnSvc = txnSvc;
        this.contributor = contributor;
    }

    public IManagedItem fetchItem(IManagedItemHandle handle,
            IProgressMonitor monitor) throws TeamRepositoryException {
        // Fetches the complete item and casts it, so a handle whose item is not an IManagedItem
        // fails with a ClassCastException here.
        return (IManagedItem) itemService.fetchItem(handle,
                IRepositoryItemService.COMPLETE);
    }

    public List<IManagedItem> fetchItems(List<? extends IManagedItemHandle> handles,
            IProgressMonitor monitor) throws TeamRepositoryException {
        List<IManagedItem> items = new ArrayList<IManagedItem>(handles.size());
        // An empty handle list becomes a zero-length array and still makes one service call;
        // results are cast and added in the order of the returned array.
        IItem[] fetchedItems = itemService.fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
        for (IItem item : fetchedItems) {
            items.add((IManagedItem) item);
        }
        return items;
    }
    
    public List<IAuditable> fetchStates(List<? extends IAuditableHandle> handles,
            IProgressMonitor monitor) throws TeamRepositoryException {
        List<IAuditable> items = new ArrayList<IAuditable>(handles.size());
        // Same pattern as fetchItems, but fetchStates fetches the item states that the handles
        // refer to, and no cast is needed.
        IAuditable[] fetchedItems = itemService.fetchStates(handles.toArray(new IAuditableHandle[handles.size()]), IRepositoryItemService.COMPLETE);
        for (IAuditable item : fetchedItems) {
            items.add(item);
        }
        return items;
    }
    
    /**
     * Get the configuration associated with an entry 
     * @param entry
     * @param monitor
     * @return the configuration or <code>null</code> if there isn't one
     * @throws TeamRepositoryException 
     */
    public ConfigurationHandle getConfiguration(final ComponentEntryHandle entry, IProgressMonitor monitor) throws TeamRepositoryException {
        // Fetched outside the transaction; only its item id is used, as the UUID string matched
        // against each configuration's history graph node.
        final IItem componentEntry = itemService.fetchItem(entry, null);
        return txnSvc.runInTransaction(true, new ITransactionRunnable<ConfigurationHandle>() {
            public ConfigurationHandle run() throws TeamRepositoryException {
                BaseConfigurationQueryModel.ConfigurationQueryModel qm = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
                IItemQuery q = IItemQuery.FACTORY.newInstance(qm);
                q.filter(qm.historyGraphNode()._eq(q.newStringArg()));
                IItemQueryResult page = queryService.queryItems(q, new Object[] { componentEntry.getItemId().getUuidValue() });

                try
                {
                    // No matching configuration gives null rather than an exception.
                    if (!page.hasNext()) {
                        return null;
                    }
                    ConfigurationHandle cfg = (ConfigurationHandle)page.nextHandle();
                    // A second row breaks the one-configuration rule, so a TeamRepositoryException
                    // wrapping an IllegalStateException is thrown.
                    if (page.hasNext()) {
                        throw new TeamRepositoryException(new IllegalStateException("Multiple configurations refer to same change history"));
                    }
                    return cfg;
                }
                finally {
                    // Closes the query result on every path, including the early null return and
                    // the throw.
                    page.close();
                }
            }
        });
    }
    public Collection<StateSelection> fetchStateSelections(
            ConfigurationHandle configuration,
            IProgressMonitor monitor)
            throws TeamRepositoryException
    {
        Configuration config = (Configuration)itemService.fetchItem(configuration,null);

        Configuration baseConfig = null;
        // When the override configuration has a different item id, config is replaced by the
        // override item, and its base is fetched in the same call; configs[0] and configs[1] are
        // read by request order.
        if (!config.getOverridesConfiguration().sameItemId(config)) {
            IItem[] configs = itemService.fetchItems(new IItemHandle[] { config.getOverridesConfiguration(),
                    config.getBaseConfiguration() },null);
            config = (Configuration)configs[0];
            baseConfig = (Configuration)configs[1];
        } else if (config.getBaseConfiguration() != null) {
            // An override that points at itself falls back to the config's own base, fetched only
            // when one is set.
            baseConfig = (Configuration)itemService.fetchItem(config.getBaseConfiguration(),null);
        }
        if (baseConfig == null) {
            // Without a base there is nothing to merge.
            return config.getSelections();
        }
        if (config.getSelections().isEmpty()) {
            // This shortcut returns the base selections as they are, including any with a null
            // state, which the merge below would drop.
            return baseConfig.getSelections();
        }
        
        // The map is sized at twice the base selection count recorded on config.
        Map<UUID,StateSelection> selections = new HashMap<UUID, StateSelection>((int)(config.getNumSelectionsInBase() * 2));
        // Base selections with a null state are left out of the merge.
        for (StateSelection sel : baseConfig.getSelections()) {
            if (sel.getState() != null) {
                selections.put(sel.getItem().getItemId(),sel);
            }
        }
        // Override selections are applied second so they win. Example: base selects A at s1 and B
        // at s2, override selects A at s3 and B with a null state, and the result holds only A at
        // s3.
        for (StateSelection sel : config.getSelections()) {
            if (sel.getState() != null) {
                selections.put(sel.getItem().getItemId(),sel);
            } else {
                // deselection
                selections.remove(sel.getItem().getItemId());
            }
        }
        // Returns the map's values view, so the order of selections is not defined.
        return selections.values();
    }
    
    /**
     * prefetch versionables, similar to fetchStates.
     */
    public List<VRecord> fetchVersionables(List<? extends IVersionableHandle> handles,
            IProgressMonitor monitor) throws TeamRepositoryException {
        List<VRecord> versionables = new ArrayList<VRecord>(handles.size());
        // Each fetched state is cast to Versionable and reduced to its parent id, state id and
        // name.
        IVersionable[] fetchedItems = scmService.fetchStates(handles.toArray(new IVersionableHandle[handles.size()]), IRepositoryItemService.COMPLETE,null);
        for (int i = 0; i < fetchedItems.length; i++) {
            Versionable v = (Versionable)fetchedItems[i];
            versionables.add(new VRecord(v.getParentId(),v.getStateId(),v.getName()));
        }
        return versionables;
    }

    public String getRepositoryURI() {
        return repoURL;
    }
    public Collection<ComponentEntry> fetchComponentEntriesFor(final IWorkspaceHandle workspace, final IProgressMonitor monitor) throws TeamRepositoryException {
        return txnSvc.runInTransaction(true, new ITransactionRunnable<Collection<ComponentEntry>>() {
            public Collection<ComponentEntry> run() throws TeamRepositoryException {
                // Progress is split into 100 units: 50 after the query runs, 30 once handles are
                // collected, and 20 for fetching the entries.
                SubMonitor progress = SubMonitor.convert(monitor,100);
                BaseComponentEntryQueryModel.ComponentEntryQueryModel ce = BaseComponentEntryQueryModel.ComponentEntryQueryModel.ROOT;
                IItemQuery q = IItemQuery.FACTORY.newInstance(ce);
                // Matches every component entry whose workspace equals the handle passed in.
                q.filter(ce.workspace()._eq(q.newItemHandleArg()));
                ArrayList<ComponentEntryHandle> handles = new ArrayList<ComponentEntryHandle>(2048);
                IItemQueryResult result = queryService.queryItems(q, new Object[] { workspace });
                try
                {
                    progress.worked(50);
                    while (result.hasNext())
                    {
                        handles.add((ComponentEntryHandle)result.nextHandle());
                    }
                    progress.worked(30);
                }
                finally {
                    result.close();
                }
                int maxPerRequest = maxItemsPerRequest();
                int max = handles.size();
                List<ComponentEntry> entries;
                // Up to 2048 handles are fetched in a single call with the remaining 20 units of
                // progress.
                if (max <= maxPerRequest) {
                    entries = (List) fetchItems(handles, progress.newChild(20));
                } else {
                    // do it in pieces
                    entries = new ArrayList<ComponentEntry>(max);
                    int start = 0;
                    // Work is reset to the handle count so each batch's child monitor can be given
                    // the size of its batch.
                    progress.setWorkRemaining(max);
                    do {
                        // The end index is capped at max. Example: 5000 handles give batches
                        // [0,2048), [2048,4096) and [4096,5000), and the loop stops once start
                        // equals 5000.
                        int end = Math.min(start+maxItemsPerRequest(),max);
                        // subList is a view on handles, so handles must not change while the batch
                        // is fetched.
                        List<ComponentEntryHandle> subList = handles.subList(start, end);
                        // The raw cast relies on the query returning only component-entry handles.
                        entries.addAll((List)fetchItems(subList, progress.newChild(end-start)));
                        start = end;
                    } while (max != start);
                }
                progress.done();
                return entries;
            }});
    }

    /**
     * The batch size used by fetchComponentEntriesFor; changing it changes how many fetch calls a
     * large workspace needs.
     */
    public int maxItemsPerRequest() {
        return 2048;
    }

    /**
     * Fixed at the same 2048 limit.
     */
    public int maxStatesPerRequest() {
        return 2048;
    }

    /**
     * Fixed at the same 2048 limit.
     */
    public int maxVersionablesPerRequest() {
        return 2048;
    }

    /**
     * Same lookup and uniqueness check as the other overloads, but matches on the configuration's
     * change history handle.
     */
    public ConfigurationHandle getConfiguration(final ChangeHistoryHandle chh, IProgressMonitor monitor) throws TeamRepositoryException {
        return txnSvc.runInTransaction(true, new ITransactionRunnable<ConfigurationHandle>() {
            public ConfigurationHandle run() throws TeamRepositoryException {
                BaseConfigurationQueryModel.ConfigurationQueryModel qm = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
                IItemQuery q = IItemQuery.FACTORY.newInstance(qm);
                q.filter(qm.changeHistory()._eq(q.newItemHandleArg()));
                IItemQueryResult page = queryService.queryItems(q, new Object[] { chh });

                try
                {
                    if (!page.hasNext()) {
                        return null;
                    }
                    ConfigurationHandle cfg = (ConfigurationHandle)page.nextHandle();
                    if (page.hasNext()) {
                        throw new TeamRepositoryException(new IllegalStateException("Multiple configurations refer to same change history"));
                    }
                    return cfg;
                }
                finally {
                    page.close();
                }
            }
        }); 
    }

    public List<IAuditableHandle> getComponentOwners(
            List<IComponentHandle> components, IProgressMonitor monitor)
    throws TeamRepositoryException {
        // Asks the SCM query service in one call, with no progress monitor, and wraps the result
        // array in a fixed-size list.
        return Arrays.asList(scmQuery.findComponentOwners(components.toArray(new IComponentHandle[components.size()]),null));
    }
    public IContributor getLoggedInContributor() throws TeamRepositoryException {
        // Uses fetchItem, so the contributor is fetched complete and cast from IManagedItem.
        return (IContributor)fetchItem(contributor, null);
    }
    public ComponentOwnerHandle getOwnerRecord(Component component, IProgressMonitor monitor) throws TeamRepositoryException {
        // The monitor is not passed on; the SCM service looks up the record from the component
        // alone.
        return scmService.getComponentOwnerRecord(component);
    }
    public <T> T getService(Class<T> clazz) {
        return service.getService(clazz);
    }
    public boolean isRemote(IManagedItem item) {
        // Returns false for every item.
        return false;
    }
    public IScmDataMediator getScmMediator() throws TeamRepositoryException {
        return service.getScmMediator();
    }
    
    public List<IAuditableHandle> fetchAllStateHandles(
            IAuditableHandle auditable, IProgressMonitor monitor) throws TeamRepositoryException {
        // The returned list is backed by the array and cannot grow or shrink.
        return Arrays.asList(itemService.fetchAllStates(auditable));
    }

    public UUID getRepoId() throws TeamRepositoryException {
        // The repository id is the item id of the repository root item.
        return itemService.getRepositoryRoot().getItemId();
    }
    /**
     * Like the component-entry overload, but the caller supplies the history graph node string
     * directly, so no item is fetched first.
     */
    public ConfigurationHandle getConfiguration(final String graphNodeHash) throws TeamRepositoryException {
        return txnSvc.runInTransaction(true, new ITransactionRunnable<ConfigurationHandle>() {
            public ConfigurationHandle run() throws TeamRepositoryException {
                BaseConfigurationQueryModel.ConfigurationQueryModel qm = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
                IItemQuery q = IItemQuery.FACTORY.newInstance(qm);
                q.filter(qm.historyGraphNode()._eq(q.newStringArg()));
                IItemQueryResult page = queryService.queryItems(q, new Object[] { graphNodeHash });

                try
                {
                    if (!page.hasNext()) {
                        return null;
                    }
                    ConfigurationHandle cfg = (ConfigurationHandle)page.nextHandle();
                    if (page.hasNext()) {
                        throw new TeamRepositoryException(new IllegalStateException("Multiple configurations refer to same change history"));
                    }
                    return cfg;
                }
                finally {
                    page.close();
                }
            }
        });        }
    /* (non-Javadoc)
     * @see com.ibm.team.scm.service.internal.utils.ServerSideItemProvider#getHistoryGraphNodeIterator(java.lang.String)
     */
    public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(
            String hash) throws TeamRepositoryException {
        // Throws UnsupportedOperationException for any hash.
        throw new UnsupportedOperationException();
    }

}
