package com.ibm.team.scm.service.internal;
import com.ibm.team.projectmove.service.IProjectMoveProgressService;
import com.ibm.team.projectmove.util.ProjectMoveInProgressException;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transaction context for SCM saves: it keeps configuration proxies, history graph nodes created
 * in the transaction, and the items whose history graph node is filled in later.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {
    
    private final IScmDataMediator scmMediator;
    
    private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
    private final Map<UUID, ConfigurationHandle> configurationProxiesToSaveLater = new HashMap<UUID, ConfigurationHandle>(); // keyed by the Configuration item id

    private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
    private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();

    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction; // item type to item id to modified item
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;

    private Map<UUID, Item> itemsToBeHandledForHGN;

    private final IItemType configurationType;

    private final Map<UUID, TimeCheck> timesToCheck;
    
    private final IAbstractScmService serviceCalled;
    
    /**
     * Fills in the history graph node and change history of deferred component entries. A
     * non-empty, non-full hash is resolved from the nodes created in this transaction. An empty or
     * full hash that is also a key of newGraphNodes is resolved against stored nodes in one batch
     * query.
     */
    private void updateComponentEntryHistoryIds() throws TeamRepositoryException {
        Map<UUID, String> toFetch = new HashMap<UUID, String>();
        
        for (IItem item : itemsToBeHandledForHGN.values()) {
            if (item instanceof ComponentEntry) {
                ComponentEntry entry = (ComponentEntry) item;
                
                String historyGraphNodeHashIdentifier = entry.getHistoryGraphNode();
                if (historyGraphNodeHashIdentifier != null) {
                    if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
                        HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);

                        entry.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
                        
                        // The change history is replaced only when its id differs from the node
                        // id, so an entry that already matches is left unchanged.
                        if (!entry.getChangehistory().getItemId().equals(historyGraphNode.getId())) {
                            ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                            chh.setItemId(historyGraphNode.getId());
                            entry.setChangehistory(chh);
                        }
                    } else {
                        if (newGraphNodes.containsKey(historyGraphNodeHashIdentifier)) {
                            toFetch.put(entry.getItemId(), historyGraphNodeHashIdentifier);
                        }
                    }
                }
            }
        }
        
        if (toFetch.size() > 0) {
            List<HistoryGraphNode> existing = getScmMediator().getExistingGraphNodes(toFetch.values());
            // If no stored nodes are found, every entry queued for fetching keeps its current
            // change history.
            if (existing == null || existing.isEmpty()) {
                return;
            }
            
            Map<String, HistoryGraphNode> map = new HashMap<String, HistoryGraphNode>();
            for (HistoryGraphNode historyGraphNode : existing) {
                map.put(historyGraphNode.getHashIdentifier(), historyGraphNode);
            }
            
            for (IItem item : itemsToBeHandledForHGN.values()) {
                if (toFetch.containsKey(item.getItemId())) {
                    ComponentEntry entry = (ComponentEntry) item;
                    HistoryGraphNode node = map.get(entry.getHistoryGraphNode());
                    // An entry whose hash has no stored node keeps its existing change history.
                    if (node != null) {
                        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                        chh.setItemId(node.getId());
                        entry.setChangehistory(chh);
                    }
                }
            }
        }
    }

    /**
     * Normalizes the configuration's hash through the new nodes of this transaction. A change
     * history is set only when none exists, so an existing one is never overwritten. Unknown or
     * null hashes leave the configuration untouched.
     */
    private void updateConfiguration(Configuration configuration) throws TeamRepositoryException {
        String historyGraphNodeHashIdentifier = configuration.getHistoryGraphNode();
        if (historyGraphNodeHashIdentifier != null) {
            if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
                HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
                if (historyGraphNode != null) {
                    configuration.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
                    if (configuration.getChangeHistory() == null) {
                        configuration.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
                        configuration.getChangeHistory().setItemId(historyGraphNode.getId());
                    }
                }
            } 
        }
    }

    /**
     * Saves one configuration in its own transaction. A duplicate-key failure means another
     * configuration already maps to this history node. In that case every successor that named
     * this configuration as predecessor is re-finalized against the existing configuration's
     * proxy. Any other failure is rethrown.
     */
    private void saveConfigurationInNewTransaction(final ConfigurationProxy cp, final Configuration config,
                                                   final IInternalTransactionService txnSvc, final IRepositoryItemService itemSvc, 
                                                   final IMappingService mapSvc, final IComponentMetadataProviderManagerService cmpms,
                                                   final IReadOnlyModeProvider romp, final Map<UUID, Set<UUID>> depGraph) throws TeamRepositoryException {
        try {
            txnSvc.runInNewTransaction(false, new ITransactionRunnable<Object>() {
                public Object run() throws TeamRepositoryException {
                    return txnSvc.runInTransaction(false, new IRepositoryRunnable<Object>() {
                        public Object run(IRepositoryDataMediator mediator) throws TeamRepositoryException {                
                            RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator) mediator;
                            // A fresh SCM mediator is built on the inner transaction's mediator,
                            // so the proxy's changes go to the new transaction and not to the
                            // outer one.
                            ScmDataMediator scmDataMediator = new ScmDataMediator(rrdm, mapSvc, cmpms, romp);
                            
                            cp.applyChanges(scmDataMediator);
                            
                            config.setModified(getTransactionTime());
                            config.setModifiedBy(getLoggedInContributorHandle());
                            config.setOverridesConfiguration(cp.getOverrides());
                            config.setHistoryGraphNode(cp.getHistoryNodeHash());
                            config.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
                            config.getChangeHistory().setItemId(cp.getHistoryNodeId());
                            config.setNumSelections(cp.numSelections(scmDataMediator));
                            config.setBaseConfiguration(cp.getBase());
                            config.setNumSelectionsInBase(cp.numSelectionsInBase(scmDataMediator));
                            
                            // The change history was just set above, so this call can only
                            // normalize the hash through newGraphNodes.
                            updateConfiguration(config);

                            itemSvc.saveItemInTxn(config);
                            // Dropping the cached copy after the transaction keeps later reads
                            // from seeing a stale configuration.
                            rrdm.invalidateCachedItemAfterTxn(config);
                            
                            return null;
                        }
                    });
                }
            });
        } catch (InternalRepositoryException e) {
            // A duplicate key is recognized only at this exact wrapping depth:
            // InternalRepositoryException, TeamRepositoryException, InternalRepositoryException,
            // SQLException. Any other chain is rethrown.
            boolean duplicateKey = false;
            Throwable cause = e.getCause();
            if (cause instanceof TeamRepositoryException) {
                cause = cause.getCause();
                if (cause instanceof InternalRepositoryException) {
                    cause = cause.getCause();
                    if (cause instanceof SQLException) {
                        duplicateKey = DBProviderUtil.isDuplicateKeyError(cmpms.getDbProvider(),
                                                                          (SQLException) cause);
                    }
                }
            }
    
            if (!duplicateKey) {
                throw e;
            }
    
            // a configuration that maps to this history node already exists
            historyGraphNodeHashesOrComponentIdsToCachedConfig.remove(cp.getHistoryNodeHash());
    
            Set<UUID> succ = depGraph.get(config.getItemId()); // successors of this configuration
            if (succ != null) {
                ConfigurationProxy newP = null; 
                // The existing configuration's proxy is resolved at most once and shared by every
                // successor that points at this configuration.
                for (UUID id : succ) {
                    // Every successor id in depGraph must have a proxy in configurationProxies,
                    // because sp is used without a null check.
                    ConfigurationProxy sp = (ConfigurationProxy) configurationProxies.get(id);
                    if (config.sameItemId(sp.getPredecessorToSave())) { // this proxy has this configuration as predecessor
                        if (newP == null) {
                            // The cache entry for this hash was removed just before, so this
                            // lookup reaches the stored configuration and not the failed one.
                            ConfigurationHandle ch = getConfigForHistoryGraphNode(cp.getHistoryNodeHash());
                            newP = (ConfigurationProxy) lookupConfigurationProxy(ch); // proxy of the existing configuration
                            newP.finalizeUpdates(getScmMediator());
                            
                            // The existing proxy's predecessor is finalized and applied before the
                            // proxy itself.
                            ConfigurationHandle newPPred = newP.getPredecessorToSave();
                            if (newPPred != null) {
                                ConfigurationProxy newPP = (ConfigurationProxy) lookupConfigurationProxy(newPPred);
                                newPP.finalizeUpdates(getScmMediator());
                                newPP.applyChanges(getScmMediator());
                            }
                            newP.applyChanges(getScmMediator());
                        }
                        sp.reFinalizeUpdates(getScmMediator(), newP); // re-finalize sp based on the existing proxy
                    }
                }
            }
        }
    }
    
    /**
     * When a project move is in progress, this collects every component referenced by items
     * changed in this context. A component can be referenced through an entry, component, owner,
     * baseline set, baseline or change set. The transaction is rejected if any owner of those
     * components, either stored or as modified here, belongs to a moved project.
     */
    private void protectProjectMove() throws TeamRepositoryException {
        IProjectMoveProgressService moveProgressService = serviceCalled.getService(IProjectMoveProgressService.class);
        if (!moveProgressService.isProjectMoveInProgress()) {
            return;
        }
        
        // Keying by item id removes duplicates when several items reference the same component.
        HashMap<UUID, IComponentHandle> referencedComponents = new HashMap<UUID, IComponentHandle>();
        IItemType componentEntryType = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getComponentEntry().getName(), "com.ibm.team.scm");
        List<ComponentEntry> wces = fetchLatestOrDeletedForType(componentEntryType);
        for (ComponentEntry wce : wces) {
            referencedComponents.put(wce.getComponent().getItemId(), wce.getComponent());
        }
        List<IComponentHandle> comps = fetchLatestOrDeletedForType(IComponent.ITEM_TYPE);
        for (IComponentHandle comp : comps) {
            referencedComponents.put(comp.getItemId(), comp);
        }
        IItemType componentOwnerType = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getComponentOwner().getName(), "com.ibm.team.scm");
        List<ComponentOwner> owners = fetchLatestOrDeletedForType(componentOwnerType);
        for (ComponentOwner owner : owners) {
            referencedComponents.put(owner.getComponent().getItemId(), owner.getComponent());
        }
        List<IBaselineSet> bsets = fetchLatestOrDeletedForType(IBaselineSet.ITEM_TYPE);
        for (IBaselineSet set : bsets) {
            List<BaselineHandle> baselineHandles = set.getBaselines();
            List<Baseline> baselines = fetchLatest(baselineHandles);
            for (Baseline bl : baselines) {
                IComponentHandle comp = bl.getComponent();
                referencedComponents.put(comp.getItemId(), comp);
            }
        }
        List<IBaseline> bls = fetchLatestOrDeletedForType(IBaseline.ITEM_TYPE);
        for (IBaseline bl : bls) {
            IComponentHandle comp = bl.getComponent();
            referencedComponents.put(comp.getItemId(), comp);
        }
        List<IChangeSet> css = fetchLatestOrDeletedForType(IChangeSet.ITEM_TYPE);
        for (IChangeSet cs : css) {
            IComponentHandle comp = cs.getComponent();
            referencedComponents.put(comp.getItemId(), comp);
        }
        
        // Nothing to check, so owners are never looked up.
        if (referencedComponents.isEmpty()) {
            return;
        }
        IComponentHandle[] realComps = new IComponentHandle[referencedComponents.size()];
        int i = 0;
        for (IComponentHandle comp : referencedComponents.values()) {
            realComps[i++] = comp;
        }
        
        List<ComponentOwnerHandle> compOwners = ComponentUtils.findOwners(realComps, this);
        List<IItemHandle> projectItems = moveProgressService.getProjectsMoved();
        
        Set<UUID> projectUuids = new HashSet<UUID>();
        for (IItemHandle handle : projectItems) {
            projectUuids.add(handle.getItemId());
        }
        
        for (ComponentOwnerHandle item : compOwners) {
            try {
                ComponentOwner currentRec = (ComponentOwner) fetchCurrent(item);
                if (projectUuids.contains(currentRec.getOwner().getItemId())) {
                    throw new ProjectMoveInProgressException(Messages.getString("ScmTransactionContext.1")); //$NON-NLS-1$
                }
            } catch (ItemNotFoundException e) {
                // No current record; fall back on what the transaction currently holds.
            }
    
            // The transaction's pending owner is checked as well, so a change of owner to a moved
            // project within this transaction is also caught.
            ComponentOwner ownerRec = (ComponentOwner) lookupModifiedItem(item);
            if (ownerRec != null && projectUuids.contains(ownerRec.getOwner().getItemId())) {
                throw new ProjectMoveInProgressException(Messages.getString("ScmTransactionContext.1")); //$NON-NLS-1$
            }
        }
    }

    /**
     * A null value in the modified map marks an item deleted in this context. Its state is fetched
     * by id with fetchCurrent, because there is no item left to fetch the latest of.
     */
    private List fetchLatestOrDeletedForType(IItemType type) throws TeamRepositoryException {
        Set entrySet = getItemsModifiedInContext(type).entrySet();
        ArrayList toReturn = new ArrayList(entrySet.size());
        for (Iterator<Map.Entry<UUID, ? extends IItemHandle>> it = entrySet.iterator(); it.hasNext();) {
            Map.Entry<UUID, ? extends IItemHandle> entry = it.next();
            if (entry.getValue() == null) {
                IItemHandle handle = type.createItemHandle(entry.getKey(), null);
                toReturn.add(fetchCurrent(handle, true));
            } else {
                toReturn.add(fetchLatest(entry.getValue()));
            }
        }
        return toReturn;
    }
    
    /**
     * All proxies apply their changes before any configuration is saved. proxiesToSave and
     * configsToSave are paired by position, so configsToSave needs at least as many entries or
     * it.next() throws NoSuchElementException.
     */
    public void saveDesc(ConfigurationsToSaveDescriptor desc) throws TeamRepositoryException {
        
        for (ConfigurationProxy cp : desc.proxiesToSave) { // Apply pending changes first
            cp.applyChanges(getScmMediator());
        }
        
        RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator) getMediator();

        java.util.Iterator<Configuration> it = desc.configsToSave.iterator();
        for (IConfigurationProxy cp : desc.proxiesToSave) {
            Configuration cfg = it.next();

            cfg.setModified(getTransactionTime());
            cfg.setModifiedBy(getLoggedInContributorHandle());
            cfg.setOverridesConfiguration(cp.getOverrides());
            cfg.setNumSelections(cp.numSelections(getScmMediator()));
            cfg.setBaseConfiguration(cp.getBase());
            cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
            cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
            cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
            cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());

            repositoryItemService().saveItemInTxn(cfg);
            rrdm.invalidateCachedItemAfterTxn(cfg);
        }
    }

    /**
     * Only a new proxy already known to this context may be deferred; anything else is an
     * IllegalArgumentException. A repeated call for the same id replaces the entry.
     */
    public void cacheConfigurationForFrozenEra(ConfigurationHandle config) {
        ConfigurationProxy proxy = configurationProxies.get(config.getItemId());
        if (proxy == null) {
            throw new IllegalArgumentException();
        }

        if (!proxy.isNew()) {
            throw new IllegalArgumentException();
        }

        configurationProxiesToSaveLater.put(config.getItemId(), config);
    }

    /**
     * Lookup order is the cache, then the stored configuration, preferring this context's modified
     * copy, then the transaction's copy. A proxy is made to exist for whatever is returned. A
     * cached handle without a proxy gives null without querying.
     */
    public ConfigurationHandle getConfigForHistoryGraphNode(String historyGraphNodeHash) throws TeamRepositoryException {
        ConfigurationHandle cfgHandle = historyGraphNodeHashesOrComponentIdsToCachedConfig.get(historyGraphNodeHash);
        if (cfgHandle != null) {
            ConfigurationProxy proxy = (ConfigurationProxy) lookupConfigurationProxy(cfgHandle);
            if (proxy != null) {
                return cfgHandle;
            } 
            return null;
        }

        Configuration config = scmMediator.getConfigForHistoryGraphNode(historyGraphNodeHash);
        if (config == null) {
            return null;
        }

        Map<UUID, IItem> modified = itemsModifiedInContext.get(configurationType);
        if (modified != null) {
            Configuration cfg = (Configuration) modified.get(config.getItemId());
            if (cfg != null) {
                getConfigurationProxyFor(cfg);
                return cfg;
            }
            // A key that is present with a null value marks the configuration as deleted in this
            // context.
            if (modified.containsKey(config.getItemId())) {
                IllegalStateException ise = new IllegalStateException("The configuration has already been deleted");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }

        modified = itemsModifiedInTransaction.get(configurationType);
        if (modified != null) {
            Configuration cfg = (Configuration) modified.get(config.getItemId());
            if (cfg != null) {
                getConfigurationProxyFor(cfg);
                return cfg;
            }
            if (modified.containsKey(config.getItemId())) {
                IllegalStateException ise = new IllegalStateException("The configuration has already been deleted");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }

        getConfigurationProxyFor(config);
        return config;
    }

    /**
     * Inactive change sets, baselines, component entries and configurations are deferred until
     * their history graph node is known, and false is returned. Only items created now drop their
     * time check.
     */
    @Override
    protected boolean doCreateNew(Item item) throws TeamRepositoryException {
        if (item instanceof ChangeSet) {
            ChangeSet cs = (ChangeSet) item;
            if (cs.isActive()) {
                return true;
            }
            itemsToBeHandledForHGN.put(item.getItemId(), item);
            return false;
        }
        if (item instanceof Baseline || item instanceof ComponentEntry || item instanceof Configuration) {
            itemsToBeHandledForHGN.put(item.getItemId(), item);
            return false;
        }
        timesToCheck.remove(item.getItemId());
        return true;
    }

    @Override
    protected boolean doSaveModified(Item item) throws TeamRepositoryException {
        if (item instanceof ChangeSet) {
            ChangeSet cs = (ChangeSet) item;
            if (cs.isActive()) {
                return true;
            }
            itemsToBeHandledForHGN.put(item.getItemId(), item);
            return false;
        }
        // Unlike creation, a modified configuration is not deferred and is saved immediately.
        if (item instanceof Baseline || item instanceof ComponentEntry) {
            itemsToBeHandledForHGN.put(item.getItemId(), item);
            return false;
        }
        timesToCheck.remove(item.getItemId());
        return true;
    }
    
    /**
     * The workspace is registered as a new item of this context before it is returned.
     */
    public Workspace createWorkspace() {
        Workspace item = (Workspace) IWorkspace.ITEM_TYPE.createItem();
        addNewInitializedItem(item);
        return item;
    }
}
