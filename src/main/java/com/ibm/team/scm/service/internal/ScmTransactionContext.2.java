package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.PartialConfiguration;
import com.ibm.team.scm.service.internal.utils.PartialConfigurationPool;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Transaction context for SCM services. It resolves database table and column names, tracks items
 * changed in the transaction, and caches configuration proxies by configuration item ID and
 * configurations by history graph node hash or component entry ID.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {
    /** The mediator for non-SCM data. */
    private final IRdbRepositoryDataMediator txMediator;
    /** The mediator for SCM data. */
    private final IScmDataMediator scmMediator;
    /** Configuration proxies mapped by their ID. */
    private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
    /** Configurations fetched or created in this transaction mapped by the hash of the HGN they are based on or the ID of the component entry. */
    private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();
    /** The partial configuration pool. */
    private final PartialConfigurationPool partialConfigs;
    /** The items modified in this transaction. */
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction;
    /** Past states produced in this transaction. */
    private final Map<IItemType, Map<UUID, IItem>> pastStatesProducedInTransaction;
    /** The items modified in the context of this transaction. */
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
    /** A counter for fake graph nodes. */
    private int fakeGraphNodesCounter;
    /** The item type of configurations. */
    private final IItemType configurationType;
    /** Times to check, by item ID. */
    private final Map<UUID, TimeCheck> timesToCheck;
    /** Version identifiers, by item ID. */
    private final Map<UUID, IVersionableIdentifier> versionIds;
    /** Custom attributes. */
    private final Map<UUID, ICustomAttribute> customAttributes;
    /** Hierarchy baselines. */
    private final Map<UUID, HierarchyBaseline> hierarchyBaselines;
    /** State identifiers. */
    private final Map<UUID, Map<UUID, IVersionableIdentifier>> stateIds;
    /** Tables and columns in the DB. */
    private final String COMPONENT_ENTRY_ITEM_ID_COL;
    private final String COMPONENT_ENTRY_COMPONENT_COL;
    private final String COMPONENT_ENTRY_WORKSPACE_COL;
    private final String COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL;
    private final String COMPONENT_ENTRY_TABLE;
    private final String WORKSPACE_ITEM_ID_COL, WORKSPACE_TABLE;
    private final String CHANGE_SET_TABLE, CHANGE_SET_ITEM_ID_COL;
    private final String CONTRIBUTOR_RECORD_IDENTITIES_TABLE, CONTRIBUTOR_RECORD_IDENTITIES_ID_COL;
    private final String CONTRIBUTOR_SUSPEND_RECORD_TABLE, CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL;
    private final String VERSION_IDENTIFIERS_ITEM_ID_COL, VERSION_IDENTIFIERS_REPOSITORY_ID_COL;
    private final String VERSION_IDENTIFIERS_TABLE;
    private final boolean needsIsolationLevelChangeForLocking, needsLockStatementToLock, lockingPerTable;
    /** Tracing constants. */
    private static final String TRACING_FETCH = new StringBuilder("scm_trace.").append(ScmTransactionContext.class.getName()).append(".fetch").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Stays -1 unless fetch tracing was enabled when this context was built.
     */
    private int tracingThreshold = -1;
    /** The service that was called. */
    private final IAbstractScmService serviceCalled;

    /** Constructor.
     * @param user the user involved in the transaction context
     * @param txMediator the mediator that reads/writes all data not in the SCM DB model
     * @param readOnly whether the transaction is read-only
     * @param service the service being called
     */
    public ScmTransactionContext(ContributorHandle user, IRepositoryDataMediator txMediator, boolean readOnly, IAbstractScmService service) throws TeamRepositoryException {
        super(user, service.getRepositoryItemServiceForScm(), service.getService(IPermissionService.class), readOnly);
        // The mediator must be an IRdbRepositoryDataMediator, or this cast throws
        // ClassCastException.
        this.txMediator = (IRdbRepositoryDataMediator) txMediator;
        this.serviceCalled = service;

        IMappingService mappingService = service(IMappingService.class);
        IComponentMetadataProviderManagerService cmpms = service(IComponentMetadataProviderManagerService.class);
        // A read-only transaction gets a read-access provider; otherwise the provider follows the
        // repository's read-only mode service.
        this.scmMediator = new ScmDataMediator(this.txMediator, mappingService, cmpms, readOnly ? IReadOnlyModeProvider.FACTORY.forReadAccess() : IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(service(IReadOnlyModeService.class)));
        this.partialConfigs = new PartialConfigurationPool(getLog());
        /* Table and column names for component entries */
        ScmPackage pkg = ScmPackage.eINSTANCE;
        RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;
        IItemType ceType = ItemUtil.itemTypeFor(pkg.getComponentEntry());
        // Each name is resolved once per context. The item ID column is read straight from the
        // entry.
        this.COMPONENT_ENTRY_ITEM_ID_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
        // The component and workspace columns go through the referenced handle's item ID.
        this.COMPONENT_ENTRY_COMPONENT_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{pkg.getComponentEntry_Component(), rpkg.getItemHandle_ItemId()});
        this.COMPONENT_ENTRY_WORKSPACE_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{pkg.getComponentEntry_Workspace(), rpkg.getItemHandle_ItemId()});
        // The history graph node is a direct feature of the entry, so its path has a single step.
        this.COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{pkg.getComponentEntry_HistoryGraphNode()});
        this.COMPONENT_ENTRY_TABLE = mappingService.getTableMapFor(ceType).getQualifiedName();
        /* ... for workspaces */
        IItemType wType = ItemUtil.itemTypeFor(pkg.getWorkspace());
        this.configurationType = ItemUtil.itemTypeFor(pkg.getConfiguration());
        this.WORKSPACE_ITEM_ID_COL = mappingService.getColumnDbNameForPath(wType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
        this.WORKSPACE_TABLE = mappingService.getTableMapFor(wType).getQualifiedName();
        /* ... for change sets */
        IItemType cSetType = ItemUtil.itemTypeFor(pkg.getChangeSet());
        this.CHANGE_SET_TABLE = mappingService.getTableMapFor(cSetType).getQualifiedName();
        this.CHANGE_SET_ITEM_ID_COL = mappingService.getColumnDbNameForPath(cSetType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
        /* ... for contributor records */
        IItemType crType = ItemUtil.itemTypeFor(rpkg.getContributorRecord());
        ItemTableMap crTable = mappingService.getTableMapFor(crType);
        TableMap identityTableMap = crTable.getFeatureMap(rpkg.getContributorRecord_Identities()).getTableMap();
        this.CONTRIBUTOR_RECORD_IDENTITIES_TABLE = identityTableMap.getTable().getQualifiedName();
        // Takes the first column map of the identity ID feature. If that feature has no column
        // maps, next() throws NoSuchElementException.
        this.CONTRIBUTOR_RECORD_IDENTITIES_ID_COL = ((ColumnMap) identityTableMap.getFeatureMap(rpkg.getContributorIdentity_Id()).getColumnMaps().iterator().next()).getDbName();
        /* ... for contributor suspend records */
        IItemType csrType = ItemUtil.itemTypeFor(pkg.getContributorSCMRecord());
        this.CONTRIBUTOR_SUSPEND_RECORD_TABLE = mappingService.getTableMapFor(csrType).getQualifiedName();
        this.CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csrType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
        /* For version identifiers */
        Schema schema = cmpms.getSchema("com.ibm.team.scm"); //$NON-NLS-1$
        // VERSION_IDENTIFIERS is looked up in the "com.ibm.team.scm" schema by name, not through
        // the item mapping.
        Table table = schema.getTable("VERSION_IDENTIFIERS"); //$NON-NLS-1$
        this.VERSION_IDENTIFIERS_TABLE = table.getQualifiedName();
        this.VERSION_IDENTIFIERS_ITEM_ID_COL = table.getColumnName("ITEM_ID"); //$NON-NLS-1$
        this.VERSION_IDENTIFIERS_REPOSITORY_ID_COL = table.getColumnName("REPOSITORY_ID"); //$NON-NLS-1$
        /* Initialize and populate the modified items maps and cache the pending configurations */
        this.itemsModifiedInTransaction = new HashMap<IItemType, Map<UUID,IItem>>();
        this.itemsModifiedInContext = new HashMap<IItemType, Map<UUID,IItem>>();
        this.pastStatesProducedInTransaction = new HashMap<IItemType, Map<UUID,IItem>>();
        // Seeds the tracking maps from changes the mediator already holds. Only latest states
        // count as modified and get locked; older states go to the past-states map.
        txMediator.visitPendingChanges(new IRepositoryDataMediator.PendingChangesVisitor() {
            public void acceptDelete(IItemHandle handle) {
                addToModifiedDeletion(handle, itemsModifiedInTransaction, false);
                addLock(handle);
            }
            public void acceptState(IItem state, boolean isLatest) {
                if (isLatest) {
                    addToModified(state, itemsModifiedInTransaction);
                    if (state instanceof Configuration) {
                        Configuration cfg = (Configuration) state;
                        // Pending configurations are cached by their history graph node. A later
                        // state with the same node replaces an earlier one.
                        historyGraphNodeHashesOrComponentIdsToCachedConfig.put(cfg.getHistoryGraphNode(), cfg);
                    }
                    addLock(state);
                } else {
                    addToPastStates(state, pastStatesProducedInTransaction);
                }
            }
        });
        this.timesToCheck = new HashMap<UUID, TimeCheck>();
        this.versionIds = new HashMap<UUID, IVersionableIdentifier>();
        this.stateIds = new HashMap<UUID, Map<UUID, IVersionableIdentifier>>();
        this.customAttributes = new HashMap<UUID, ICustomAttribute>();
        this.hierarchyBaselines = new HashMap<UUID, HierarchyBaseline>();
        /* Locking behaviour depends on the kind of database provider */
        int kind = DBProviderUtil.getKind(this.txMediator.getProvider());
        // These flags come from the provider kind and are fixed for the life of the context.
        this.needsIsolationLevelChangeForLocking = DBProviderUtil.isDB2(kind) || kind == 6;
        this.needsLockStatementToLock = DBProviderUtil.isDB2(kind) && kind != 2;
        this.lockingPerTable = kind == 5;
        this.fakeGraphNodesCounter = 0;
        Log log = LogFactory.getLog(TRACING_FETCH);
        // Checked only here, so enabling tracing later does not change the threshold for this
        // context.
        if (log.isTraceEnabled()) {
            tracingThreshold = service(IInternalScmService.class).getTracingThreshold();
        }
        ICachePropertiesService cps = service(ICachePropertiesService.class);
        // Caches are cleared for the current transaction status each time a context is created.
        cps.clearCaches(service(IInternalTransactionService.class).getCurrentTransactionStatus());
    }

    /** Retrieve the mediator used to read/write SCM data. */
    public IScmDataMediator getScmMediator() {
        return this.scmMediator;
    }

    /** Retrieve the mediator used to read/write other data. */
    public IRepositoryDataMediator getMediator() {
        return this.txMediator;
    }

    /** Lookup the configuration proxy for a particular configuration.
     * @param config the configuration for which the proxy is needed
     * @return the proxy
     * @throws TeamRepositoryException when the configuration cannot be retrieved.
     */
    private ConfigurationProxy lookupConfigurationProxy(ConfigurationHandle config) throws TeamRepositoryException {
        // A cached proxy is returned without checking the modified-item maps again.
        ConfigurationProxy proxy = this.configurationProxies.get(config.getItemId());
        if (proxy == null) {
            proxy = retrieveConfigurationProxy(config);
        }
        return proxy;
    }

    /** Retrieve the configuration proxy for a particular configuration.
     * @param config the configuration
     * @return the requested proxy
     * @throws TeamRepositoryException when the configuration cannot be found
     */
    private ConfigurationProxy retrieveConfigurationProxy(ConfigurationHandle config) throws TeamRepositoryException {
        /* Try the items modified in the context first, then those in the transaction */
        Map<UUID, IItem> modified = this.itemsModifiedInContext.get(this.configurationType);
        if (modified != null) {
            Configuration cfg = (Configuration) modified.get(config.getItemId());
            if (cfg != null) {
                return getConfigurationProxyFor(cfg);
            }
            // A null value with the key present marks a deletion. containsKey tells it apart from
            // an absent ID, and asking for a deleted configuration throws IllegalStateException.
            if (modified.containsKey(config.getItemId())) {
                IllegalStateException ise = new IllegalStateException("The configuration has already been deleted"); //$NON-NLS-1$
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }
        modified = this.itemsModifiedInTransaction.get(this.configurationType);
        if (modified != null) {
            Configuration cfg = (Configuration) modified.get(config.getItemId());
            if (cfg != null) {
                return getConfigurationProxyFor(cfg);
            }
            if (modified.containsKey(config.getItemId())) {
                IllegalStateException ise = new IllegalStateException("The configuration has already been deleted"); //$NON-NLS-1$
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }
        /* Then try in the DB */
        return getConfigurationProxyFor(this.scmMediator.retrieveConfigurationPrimary(config));
    }

    /** Generate or retrieve the configuration proxy for a given configuration object.
     * @param cfg the configuration object
     * @return the proxy
     * @throws InternalRepositoryException when the configuration cannot be retrieved.
     */
    private ConfigurationProxy getConfigurationProxyFor(Configuration cfg) throws InternalRepositoryException {
        PartialConfiguration base;
        ConfigurationHandle baseHandle = cfg.getBaseConfiguration();
        // Without a base configuration, the proxy has only overrides.
        if (baseHandle == null) {
            base = null;
        } else {
            // The base partial configuration is sized by the number of selections in the base.
            base = this.partialConfigs.getPartialConfiguration(baseHandle, cfg.getNumSelectionsInBase());
            // A base proxy is registered only if none exists yet, so an existing proxy for the
            // base is never replaced.
            if (!this.configurationProxies.containsKey(baseHandle.getItemId())) {
                ConfigurationProxy baseProxy = ConfigurationProxy.forExistingConfiguration(null, base, null, null);
                this.configurationProxies.put(baseHandle.getItemId(), baseProxy);
            }
        }
        // The configuration is fully overridden when it overrides another configuration. It is not
        // when it overrides itself. getOverridesConfiguration must not return null, because it is
        // dereferenced below.
        boolean fullyOverridden = !cfg.sameItemId(cfg.getOverridesConfiguration());
        // When not fully overridden, this looks up the proxy under the configuration's own ID.
        ConfigurationProxy proxy = this.configurationProxies.get(cfg.getOverridesConfiguration().getItemId());
        if (proxy == null) {
            ConfigurationHandle ovrHandle;
            String nodeHash;
            UUID nodeId;
            if (fullyOverridden) {
                ovrHandle = cfg.getOverridesConfiguration();
                nodeHash = null;
                nodeId = null;
            } else {
                // The configuration's own state handle is used, so the partial configuration
                // refers to this state.
                ovrHandle = (ConfigurationHandle) cfg.getStateHandle();
                nodeHash = cfg.getHistoryGraphNode();
                nodeId = cfg.getChangeHistory().getItemId();
            }
            PartialConfiguration overrides = this.partialConfigs.getPartialConfiguration(ovrHandle, cfg.getNumSelections());
            proxy = ConfigurationProxy.forExistingConfiguration(base, overrides, nodeHash, nodeId);
            this.configurationProxies.put(ovrHandle.getItemId(), proxy);
            // Only a configuration carrying its own history registers its hash here. In the fully
            // overridden case the wrapper below registers the hash of this configuration instead.
            if (nodeHash != null) {
                this.historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHash, ovrHandle);
            }
        }
        // Not fully overridden: the proxy built or found above already carries this
        // configuration's hash and history.
        if (!fullyOverridden) {
            return proxy;
        }
        /* Wrap the proxy of the overridden configuration with the hash and history of this configuration */
        proxy = ConfigurationProxy.forExistingConfiguration(proxy, cfg, cfg.getHistoryGraphNode(), cfg.getChangeHistory().getItemId(), getScmMediator());
        // This replaces any proxy stored under this ID, including one found at the lookup above.
        this.configurationProxies.put(cfg.getItemId(), proxy);
        this.historyGraphNodeHashesOrComponentIdsToCachedConfig.put(cfg.getHistoryGraphNode(), cfg);
        return proxy;
    }

    /**
     * Creates an empty configuration as of a specific history graph node.
     *
     * @param nodeHash the hash of the history graph node that the empty configuration
     *                 corresponds to
     * @return the created configuration
     */
    public Configuration createConfiguration(String nodeHash, boolean knownToBeSane) throws TeamRepositoryException {
        // Fetches the node for the hash, then delegates to the graph node overload.
        HistoryGraphNode graphNode = fetchHistoryGraphNode(nodeHash);
        return createConfiguration(graphNode, knownToBeSane);
    }

    /**
     * Creates an empty configuration as of a specific history graph node.
     *
     * @param graphNode the history graph node
     * @return the created configuration
     */
    public Configuration createConfiguration(HistoryGraphNode graphNode, boolean knownToBeSane)
    throws TeamRepositoryException {
        // Configurations are created only for nodes that isRemote rejects; a remote node gives
        // IllegalArgumentException.
        if (isRemote(graphNode)) {
            throw new IllegalArgumentException();
        }
        Configuration emptyConfiguration = ScmFactory.eINSTANCE.createConfiguration();
        // Called before the proxy is registered under the configuration's item ID below.
        initAndAddNewItem(emptyConfiguration);
        String nodeHash = graphNode.getHashIdentifier();
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        // The change history handle takes the graph node's ID as its item ID.
        chh.setItemId(graphNode.getId());
        emptyConfiguration.setHistoryGraphNode(nodeHash);
        emptyConfiguration.setChangeHistory(chh);
        // The new proxy starts empty, with no base and no overrides.
        ConfigurationProxy cp = ConfigurationProxy.forNewEmptyConfiguration(emptyConfiguration, nodeHash, chh.getItemId(), knownToBeSane);
        this.configurationProxies.put(emptyConfiguration.getItemId(), cp);
        // Replaces any configuration cached earlier for the same hash.
        this.historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHash, emptyConfiguration);
        return emptyConfiguration;
    }

    /**
     * Clones a configuration using a specific component entry as history reference.
     *
     * @param componentEntry the component entry used as reference for the clone
     * @param cloneFrom the clone source configuration
     * @param mayFormBasis whether the resulting cloned configuration can later be used as a basis for overwrite
     * @return the cloned configuration
     */
    public Configuration createConfiguration(ComponentEntry componentEntry, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane) throws TeamRepositoryException {
        // Remote component entries are rejected with IllegalArgumentException.
        if (isRemote(componentEntry)) {
            throw new IllegalArgumentException();
        }
        // The component entry's UUID string takes the place of a node hash, both in the
        // configuration's history graph node field and as the cache key.
        String componentEntryId = componentEntry.getItemId().getUuidValue();
        ChangeHistoryHandle chh = componentEntry.getChangehistory();
        return createConfiguration(componentEntryId, chh, cloneFrom, mayFormBasis, knownToBeSane);
    }

    /**
     * Clones a configuration using a specific history graph node as history reference.
     *
     * @param graphNodeHash the hash of the history graph node used as reference for the clone
     * @param cloneFrom the clone source configuration
     * @param mayFormBasis whether the resulting cloned configuration can later be used as a basis for overwrite
     * @return the cloned configuration
     */
    public Configuration createConfiguration(String graphNodeHash, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane) throws TeamRepositoryException {
        // The hash is fetched as a node here only to check isRemote and to take its ID for the
        // change history handle.
        HistoryGraphNode graphNode = fetchHistoryGraphNode(graphNodeHash);
        if (isRemote(graphNode)) {
            throw new IllegalArgumentException();
        }
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(graphNode.getId());
        return createConfiguration(graphNodeHash, chh, cloneFrom, mayFormBasis, knownToBeSane);
    }

    /**
     * Clones a configuration using a specific history graph node or component entry as history reference.
     *
     * @param nodeHashOrComponentEntryId the history graph node hash or component entry ID of the cloned configuration
     * @param historyHandle the change history of the cloned configuration
     * @param cloneFrom the clone source configuration
     * @param mayFormBasis whether the resulting cloned configuration can later be used as a basis for overwrite
     * @return the cloned configuration
     */
    public Configuration createConfiguration(String nodeHashOrComponentEntryId, ChangeHistoryHandle historyHandle, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane) throws TeamRepositoryException {
        Configuration cloneConfiguration = ScmFactory.eINSTANCE.createConfiguration();
        initAndAddNewItem(cloneConfiguration);
        cloneConfiguration.setHistoryGraphNode(nodeHashOrComponentEntryId);
        cloneConfiguration.setChangeHistory(historyHandle);
        // Looked up after the new item has been added. A source deleted in this transaction throws
        // IllegalStateException at this point.
        ConfigurationProxy basis = lookupConfigurationProxy(cloneFrom);
        ConfigurationProxy cp = ConfigurationProxy.forNewEmptyConfiguration(cloneConfiguration, nodeHashOrComponentEntryId, historyHandle.getItemId(), knownToBeSane);
        // The clone is filled by overwriting its empty proxy with the source. It is registered and
        // cached only if overwrite returns normally.
        cp.overwrite(basis, mayFormBasis, getScmMediator());
        this.configurationProxies.put(cloneConfiguration.getItemId(), cp);
        // The string is used as the cache key, whether it is a node hash or a component entry ID.
        this.historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHashOrComponentEntryId, cloneConfiguration);
        return cloneConfiguration;
    }

    /** Overwrite one config with another. Overwriting happens in the proxy.
     * @param config the config to be overwritten
     * @param overwriteWith the other config (to be only read)
     * @param mayFormBasis whether the resulting configuration may later be used as a basis for overwrite
     * @throws TeamRepositoryException when the configurations cannot be retrieved.
     */
    public void overwriteConfiguration(ConfigurationHandle config, ConfigurationHandle overwriteWith, boolean mayFormBasis) throws TeamRepositoryException {
        // Both lookups may read from the database and cache their proxies. The source is resolved
        // first.
        ConfigurationProxy basis = lookupConfigurationProxy(overwriteWith);
        IConfigurationProxy cp = lookupConfigurationProxy(config);
        // The source is only read. Changes go to the proxy of config, not to the stored item.
        cp.overwrite(basis, mayFormBasis, getScmMediator());
    }
}
