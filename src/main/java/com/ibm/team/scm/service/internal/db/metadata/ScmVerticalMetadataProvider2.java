/*
 * Shapes the database mapping for the SCM component on top of ComponentORMProvider: it adds its
 * own custom tables, changes the primary keys and indexes generated for state selections and some
 * child tables, and swaps the base mediator services for several SCM classes with wrapping
 * mediators. It also lazily builds distributed transactional caches and a few shared mediators.
 * Each lazy getter uses double-checked locking on a volatile field and synchronizes on this, so
 * every cache and mediator is built at most once per provider, and all the getters share one
 * monitor. Mediator creation is chosen by the identity of the EClass, and the table hooks run
 * custom tables before the base class's own.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.TableCreationHelper;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;
import com.ibm.team.scm.service.internal.caches.AtomicIntegerSerializer;
import com.ibm.team.scm.service.internal.caches.CollectionUUIDSerializer;
import com.ibm.team.scm.service.internal.caches.ComponentToComponentOwnerPolicy;
import com.ibm.team.scm.service.internal.caches.ContributorToContributorSCMRecordPolicy;
import com.ibm.team.scm.service.internal.caches.GenericTransactionalCacheProvider;
import com.ibm.team.scm.service.internal.caches.GenericTransactionalCollectionCacheProvider;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.caches.TransactionalCacheWrapper;
import com.ibm.team.scm.service.internal.caches.UUIDValueSerializer;
import com.ibm.team.scm.service.internal.db.metadata.baseline.BaselineIdsPolicy;
import com.ibm.team.scm.service.internal.db.metadata.baseline.BaselineMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.changeset.ChangeSetMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.config.ConfigurationMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNodeMediator;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryMediator;
import com.ibm.team.scm.service.internal.db.metadata.history.ChangeHistoryMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator;
import com.ibm.team.scm.service.internal.db.metadata.identifiers.VersionIdentifierMediator;
import com.ibm.team.scm.service.internal.db.metadata.repositoryprogressmonitor.RepositoryProgressMonitorMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.suspended.SuspendedMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.versionable.VQRCachePolicy;
import com.ibm.team.scm.service.internal.db.metadata.versionable.VQRSQLHelper;
import com.ibm.team.scm.service.internal.db.metadata.versionable.VQRValueSerializer;
import com.ibm.team.scm.service.internal.db.metadata.versionable.VersionableMediatorService;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Metadata provider for DB mappings. 
 * 
 * Adds custom tables such as the versionable query and versionable permissions tables
 * to the mappings of the base class.
 */
public class ScmVerticalMetadataProvider2 extends ComponentORMProvider {
	
	
	/**
	 * Logical column names of the VERSIONABLE_QUERY table that addQueryTable builds. They are
	 * public, so code outside this class can name the same columns.
	 */
	public final static String VQ_ITEM_TYPE_LOGICAL_NAME= "ITEM_TYPE_DBID";
	public final static String VQ_STATE_LOGICAL_NAME= "STATE";
	public final static String VQ_NAME_LOGICAL_NAME= "NAME";
	public final static String VQ_NORMALIZED_NAME_LOGICAL_NAME= "NORMALIZED_NAME";
	public final static String VQ_PARENT_LOGICAL_NAME= "PARENT";
	
	/**
	 * The table name for the query columns above, then the HISTORY_GRAPH_NODE table and its
	 * columns as addHistoryGraphNodeTable creates them.
	 */
	public final static String VQ_TABLE_LOGICAL_NAME = "VERSIONABLE_QUERY";
	public final static String HGN_TABLE_LOGICAL_NAME = "HISTORY_GRAPH_NODE";
	public final static String HGN_CHANGE_SET_LOGICAL_NAME = "CHANGE_SET";
	public final static String HGN_CHANGE_SET_STATE_LOGICAL_NAME = "CHANGE_SET_STATE";
	public final static String HGN_HASH_LOGICAL_NAME = "HASH";
	public final static String HGN_ANCESTOR_HASH_LOGICAL_NAME = "ANCESTOR_HASH";
	public final static String HGN_RANK_LOGICAL_NAME = "RANK";
	public final static String HGN_UUID_LOGICAL_NAME = "UUID";
	
	
	/**
	 * Names for the HGN_MIGRATION table; addHistoryGraphNodeMigrationTable keys it on the
	 * change-history column.
	 */
	public final static String HGN_MIGRATION_TABLE_LOGICAL_NAME = "HGN_MIGRATION";
	public final static String HGN_MIGRATION_COMPONENT_LOGICAL_NAME = "COMPONENT_ID";
	public final static String HGN_MIGRATION_CHANGE_HISTORY_LOGICAL_NAME = "CHANGE_HISTORY_ID";
	public final static String HGN_MIGRATION_GRAPH_NODE_HASH_LOGICAL_NAME = "GRAPH_NODE_HASH";
	public final static String HGN_MIGRATION_CONSOLIDATED_ID_LOGICAL_NAME = "CONSOLIDATED_HISTORY_ID";
	
	/**
	 * Names for the MIGRATION_DEFERRED table that addMigrationDeferredTable builds.
	 */
	public final static String MIGRATION_DEFERRED_TABLE_LOGICAL_NAME = "MIGRATION_DEFERRED";
	public final static String MIGRATION_ITEM_ID_LOGICAL_NAME = "ITEM_ID";
	public final static String MIGRATION_ITEM_TYPE_LOGICAL_NAME = "ITEM_TYPE";
	public final static String MIGRATION_REQUIRED_ID_LOGICAL_NAME = "REQUIRED_ID";
	
	public final static String BASELINE_TABLE_LOGICAL_NAME = "BASELINE";
	public final static String BASELINE_ITEM_ID_LOGICAL_NAME = "ITEM_ID";
	public final static String BASELINE_HISTORY_GRAPH_NODE_LOGICAL_NAME = "HISTORY_GRAPH_NODE";
	
	/**
	 * Names for the HISTORIC_ENTRY table. The four HE_BASIS entries lack the _LOGICAL_NAME suffix
	 * but play the same role as column names in addHistoricEntryTable.
	 */
	public final static String HE_TABLE_LOGICAL_NAME = "HISTORIC_ENTRY";
	public final static String HE_WORKSPACE_ID_LOGICAL_NAME = "WORKSPACE_ID";
	public final static String HE_COMPONENT_ID_LOGICAL_NAME = "COMPONENT_ID";
	public final static String HE_INDEX_LOGICAL_NAME = "HISTORY_ENTRY_INDEX";
	public final static String HE_PARTS_LOGICAL_NAME = "HISTORY_ENTRY_PARTS";
	public final static String HE_CONTRIBUTOR_ID_LOGICAL_NAME = "CONTRIBUTOR_ID";
	public final static String HE_DATE_LOGICAL_NAME = "HISTORY_ENTRY_DATE";
	public final static String HE_OPERATION_LOGICAL_NAME = "OPERATION";
	public final static String HE_GRAPH_NODE_ID_LOGICAL_NAME = "GRAPH_NODE_ID";
	public final static String HE_BASIS_ID_NAME = "BASIS_ID";
	public final static String HE_BASIS_COUNT = "BASIS_COUNT";
	public final static String HE_BASIS_NODE_HASH = "BASIS_NODE_HASH";
	public final static String HE_BASIS_NODE_RANK = "BASIS_NODE_RANK";
	
	
	/**
	 * Names for the state-to-component lookup table, whose primary key is the pair of both
	 * columns.
	 */
	public final static String STATCOMP_TABLE_LOGICAL_NAME = "STATE_COMPONENT_LOOKUP";
	public final static String STATCOMP_STATE_LOGICAL_NAME = "STATE";
	public final static String STATCOMP_COMPONENT_LOGICAL_NAME = "COMPONENT";
	
	/**
	 * Names for the SCM_AUTH_TOKEN table, which is keyed by username and stores the value as
	 * bytes.
	 */
	public final static String AT_USERNAME_LOGICAL_NAME = "USERNAME";
	public final static String AT_VALUE_LOGICAL_NAME = "VALUE";
	public final static String AT_TABLE_LOGICAL_NAME = "SCM_AUTH_TOKEN";
	
	/**
	 * Column and table names for the CONTENT table; addContentTables keys it on hash plus
	 * sequence.
	 */
	public final static String CONTENT_BYTES_LOGICAL_NAME = "CONTENT_BYTES";
	public final static String CONTENT_HASH_LOGICAL_NAME = "HASH_CODE";
	public final static String CONTENT_SEQUENCE_LOGICAL_NAME = "SEQUENCE";
	public final static String CONTENT_STORED_SIZE_LOGICAL_NAME = "STORED_SIZE";
	public final static String CONTENT_EXPANDED_SIZE_LOGICAL_NAME = "EXPANDED_SIZE";
	public final static String CONTENT_STORAGE_METHOD_LOGICAL_NAME = "STORAGE_METHOD";
	public final static String CONTENT_DELTA_PREDECESSOR_LOGICAL_NAME = "DELTA_PREDECESSOR";
	public final static String CONTENT_DELETED_LOGICAL_NAME = "DELETED";
	public final static String CONTENT_TABLE_LOGICAL_NAME = "CONTENT";
	
	/**
	 * Names for the CONTENT_CLAIMER table, which addContentTables creates without a primary key
	 * and with three non-unique indexes.
	 */
	public final static String CONTENT_CLAIMER_ID_LOGICAL_NAME = "CLAIMER_ID";
	public final static String CONTENT_CLAIMER_TYPE_LOGICAL_NAME = "CLAIMER_TYPE";
	public final static String CONTENT_CLAIMER_CLAIMED_DATE_LOGICAL_NAME = "CLAIMED_DATE";
	public final static String CONTENT_CLAIMER_CLAIMED_CONTENT_HASH_LOGICAL_NAME = "CLAIMED_CONTENT_HASH";
	public final static String CONTENT_CLAIMER_PROPERTIES_HASH_LOGICAL_NAME = "PROPERTIES_HASH";
	public final static String CONTENT_CLAIMER_TABLE_LOGICAL_NAME = "CONTENT_CLAIMER";
	
	/**
	 * Names for the VERSIONABLE_PERMISSIONS table, keyed on item id plus component.
	 */
	public final static String VP_COMPONENT_LOGICAL_NAME = "COMPONENT";
	public final static String VP_ITEM_ID_LOGICAL_NAME = "ITEM_ID";
	public final static String VP_READ_CONTEXT_TYPE_LOGICAL_NAME= "READ_CONTEXT_TYPE";
	public final static String VP_READ_CONTEXT_ID_LOGICAL_NAME = "READ_CONTEXT_ID";
	public final static String VP_TABLE_LOGICAL_NAME = "VERSIONABLE_PERMISSIONS";
	
	/**
	 * Names for the ACCEPT_QUEUE table, which addPendingPortsTable builds with an ORDER_INDEX
	 * column for per-workspace, per-component ordering.
	 */
	public final static String AQ_TABLE_LOGICAL_NAME = "ACCEPT_QUEUE";
	public final static String AQ_INDEX_LOGICAL_NAME = "ORDER_INDEX";
	public final static String AQ_WORKSPACE_ID_LOGICAL_NAME = "WORKSPACE_ID";
	public final static String AQ_COMPONENT_ID_LOGICAL_NAME = "COMPONENT_ID";
	public final static String AQ_SOURCE_ID_LOGICAL_NAME = "SOURCE_ID";
	public final static String AQ_SOURCE_TYPE_LOGICAL_NAME = "SOURCE_TYPE";
	
	/**
	 * Names for the VERSION_IDENTIFIERS table; the LARGEST_VERSION_NUMBER names below belong to
	 * the table created in the same method.
	 */
	public final static String VI_TABLE_LOGICAL_NAME = "VERSION_IDENTIFIERS";
	public final static String VI_ITEM_LOGICAL_NAME = "ITEM_ID";
	public final static String VI_ITEM_STATE_LOGICAL_NAME = "ITEM_STATE_ID";
	public final static String VI_VERSION_ID_LOGICAL_NAME = "VERSION_ID";
	public final static String VI_REPOSITORY_LOGICAL_NAME = "REPOSITORY_ID";
	
	public final static String LVN_TABLE_LOGICAL_NAME = "LARGEST_VERSION_NUMBER";
	public final static String LVN_ITEM_LOGICAL_NAME = "ITEM_ID";
	public final static String LVN_LARGEST_VERSION_LOGICAL_NAME = "LARGEST_VERSION";
	
	/**
	 * Names for the UNDONE_CHANGES table, keyed on the change set plus versionable pair.
	 */
	public final static String UNDONECHANGES_TABLE_LOGICAL_NAME = "UNDONE_CHANGES";
	public final static String UNDONECHANGES_CHANGE_SET_LOGICAL_NAME = "CHANGE_SET";
	public final static String UNDONECHANGES_VERSIONABLE_LOGICAL_NAME = "VERSIONABLE";
	
	/**
	 * Names for the CURRENT_PATCHES table, which addCurrentPortTable builds with one row per
	 * workspace and component.
	 */
	public final static String CP_WORKSPACE_LOGICAL_NAME = "WORKSPACE";
	public final static String CP_COMPONENT_LOGICAL_NAME = "COMPONENT";
	public final static String CP_TARGET_CHANGE_SET_LOGICAL_NAME = "CHANGE_SET";
	public final static String CP_SOURCE_ID_LOGICAL_NAME = "SOURCE_ID";
	public final static String CP_SOURCE_TYPE_LOGICAL_NAME = "SOURCE_TYPE";
	public final static String CP_DETAILS_LOGICAL_NAME = "DETAILS";
	public final static String CP_TABLE_LOGICAL_NAME = "CURRENT_PATCHES";
	
	/**
	 * EClass singletons from the SCM package. createMediatorService compares them with ==, which
	 * works because each comes from the single ScmPackage.eINSTANCE.
	 */
	private final static EClass CHANGE_HISTORY = ScmPackage.eINSTANCE.getChangeHistory();
	private final static EClass CONFIGURATION = ScmPackage.eINSTANCE.getConfiguration();
	private final static EClass FOLDER = ScmPackage.eINSTANCE.getFolder();
	private final static EClass CHANGE_SET = ScmPackage.eINSTANCE.getChangeSet();
	private final static EClass SUSPENDED = ScmPackage.eINSTANCE.getSuspended();
	private final static EClass BASELINE = ScmPackage.eINSTANCE.getBaseline();
	private final static EClass REPOSITORY_PROGRESS_MONITOR = ScmPackage.eINSTANCE.getRepositoryProgressMonitor();
	
	/**
	 * Also acts as the guard for vRecordCache: createVersionableMediatorService writes the cache
	 * first and this helper second, so a thread that reads a non-null helper also sees the cache.
	 */
	private volatile  VQRSQLHelper vqrSQLHelper;
	private volatile   ITransactionalCache<UUID, VersionableQueryRecord, Connection> vRecordCache;
	/**
	 * Lazily built caches. They are volatile so the double-checked getters never hand out a
	 * reference before the object behind it is fully built.
	 */
	private volatile ITransactionalCache<UUID, UUID, CacheQueryContext> componentToComponentOwnerCache;
	private volatile ITransactionalCache<UUID, UUID, CacheQueryContext> contributorToContributorSCMRecordCache;
	private volatile ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> workspaceToComponentEntriesCache;  
	private volatile ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> workspaceComponentToComponentEntryCache;  
	private volatile ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> componentVersionableToPermissionsContextCache;  
	private volatile ITransactionalCache<UUID, AtomicInteger, IServerQueryService> baselineIdsCache;
	/**
	 * Services passed on to the cache policies, the cache providers and the mediators this class
	 * creates.
	 */
	protected final ICounterService counterService;
	protected final IDistributedOperationService distOpSvc;
	protected final ICachePropertiesService propSvc;
	
	/**
	 * Shared mediators, each created on first request through its protected factory method and
	 * then reused.
	 */
	private volatile HistoryGraphNodeMediator historyGraphNodeMediator;
	private volatile HistoricEntryMediator historicEntryMediator;
	private volatile HistoryMigrationMediator historyMigrationMediator;
	private volatile VersionIdentifierMediator versionIdentifierMediator;

	/**
	 * Stores the services that the lazy builders use later; nothing is created here, and the
	 * caches and mediators wait until their first getter call.
	 */
	public ScmVerticalMetadataProvider2(IComponentMetadataProviderManagerService cmpms,
			IMappingService mappingService,  ICounterService counterService, IDistributedOperationService opSvc, ICachePropertiesService propSvc,
			String packageURI) {
		super(cmpms, mappingService, packageURI);
		this.counterService = counterService;
		this.distOpSvc = opSvc;
		this.propSvc = propSvc;
	}
	
	
	private <K,I,V,C,E> ITransactionalCache<K, V, C> createTransactionalCacheWrapper(TransactionalCache.Policy<K, I, V, C, E> policy, IDistributedOperationService distributedOperationService,
			String cacheName, IDistributedMap.Serializer<I, String> keySerializer,IDistributedMap.Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException
    {
        return new TransactionalCacheWrapper<>(new GenericTransactionalCacheProvider<K, I, V, C, E>(policy,distributedOperationService, cacheName, keySerializer, valueSerializer),propSvc); 
    }
	
	
	/**
	 * Returns the component-to-owner cache, creating it on first call. If creation throws, the
	 * field stays null and the next call tries again.
	 */
	public ITransactionalCache<UUID, UUID, CacheQueryContext> getComponentToComponentOwnerCache()
	throws TeamRepositoryException {
			// Reads the volatile field once into a local, so the fast path costs one volatile read
			// and cannot return a value that another thread set to something else in between.
			ITransactionalCache<UUID, UUID, CacheQueryContext> cache = componentToComponentOwnerCache;
			if(cache == null) {
				// The lock is the provider itself, the same monitor every other lazy getter uses,
				// so building one cache blocks the first-time creation of the others.
				synchronized (this) {
					cache = componentToComponentOwnerCache;
					// Checks again under the lock, because another thread may have built the cache
					// between the first check and getting the monitor.
					if(cache == null) {
						// The policy gets the same name as the cache and the database provider's
						// block size.
						ComponentToComponentOwnerPolicy policy = new ComponentToComponentOwnerPolicy(this.counterService, "com.ibm.team.scm.component.owner.cache", cmpms.getDbProvider().getBlockSize());
						// The raw cast makes an unchecked conversion of UUIDKeySerializer to
						// Serializer<UUID, String>, the key type this cache provider needs.
						IDistributedMap.Serializer<UUID, String> keySerializer = (IDistributedMap.Serializer) new UUIDKeySerializer();
						IDistributedMap.Serializer<UUID, byte[]> valueSerializer= new UUIDValueSerializer();
						// The chained assignment publishes the finished wrapper to the volatile
						// field and also returns it through the local.
						componentToComponentOwnerCache = cache = createTransactionalCacheWrapper(policy, distOpSvc, "com.ibm.team.scm.component.owner.cache", keySerializer, valueSerializer);
					}
				}	
			}
			return cache;
		}
	
	/**
	 * Same lazy pattern for the contributor-to-SCM-record cache, with its own policy and cache
	 * name.
	 */
	public ITransactionalCache<UUID, UUID, CacheQueryContext> getContributorToContributorSCMRecordCache()
	throws TeamRepositoryException {
			ITransactionalCache<UUID, UUID, CacheQueryContext> cache = contributorToContributorSCMRecordCache;
			if(cache == null) {
				synchronized (this) {
					cache = contributorToContributorSCMRecordCache;
					if(cache == null) {
						ContributorToContributorSCMRecordPolicy policy = new ContributorToContributorSCMRecordPolicy (this.counterService, "com.ibm.team.scm.contrib.record.cache",cmpms.getDbProvider().getBlockSize());
						IDistributedMap.Serializer<UUID, String> keySerializer = (IDistributedMap.Serializer) new UUIDKeySerializer();
						IDistributedMap.Serializer<UUID, byte[]> valueSerializer = new UUIDValueSerializer();
						contributorToContributorSCMRecordCache = cache = createTransactionalCacheWrapper(policy, distOpSvc, "com.ibm.team.scm.contrib.record.cache", keySerializer, valueSerializer);
					}
				}
			}
			return cache;
		}
	
	/**
	 * Value is a TransactionalCollection of UUIDs, so this builds a
	 * GenericTransactionalCollectionCacheProvider directly instead of going through
	 * createTransactionalCacheWrapper, and pairs it with CollectionUUIDSerializer for the value
	 * bytes.
	 */
	public ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> getWorkspaceToComponentEntriesCache()
	throws TeamRepositoryException {
			ITransactionalCache<UUID, TransactionalCollection<UUID>, CacheQueryContext> cache = workspaceToComponentEntriesCache;
			if(cache == null) {
				synchronized (this) {
					cache = workspaceToComponentEntriesCache;
					if(cache == null) {
				        IDistributedMap.Serializer<TransactionalCollection<UUID>, byte[]> serializer = new CollectionUUIDSerializer();
				        WorkspaceToComponentEntriesPolicy policy = new WorkspaceToComponentEntriesPolicy(this.counterService, "com.ibm.team.scm.workspace.component.entries.cache",  cmpms.getDbProvider().getBlockSize());
				        workspaceToComponentEntriesCache = cache = new TransactionalCacheWrapper<>(new GenericTransactionalCollectionCacheProvider<>(policy,distOpSvc,"com.ibm.team.scm.workspace.component.entries.cache",(IDistributedMap.Serializer) new UUIDKeySerializer(),serializer),propSvc);
					}
				}
			}
			return cache;
		}

	/**
	 * Keyed by a workspace–component pair. It uses WorkspaceComponentPairSerializer for keys in
	 * place of the UUID key serializer the UUID-keyed caches use.
	 */
	public ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> getWorkspaceComponentToComponentEntryCache()
		throws TeamRepositoryException {
			ITransactionalCache<WorkspaceComponentPair, UUID, CacheQueryContext> cache = workspaceComponentToComponentEntryCache;
			if(cache == null) {
				synchronized (this) {
					cache = workspaceComponentToComponentEntryCache;
					if(cache == null) {
						WorkspaceComponentToComponentEntryPolicy policy = new WorkspaceComponentToComponentEntryPolicy(this.counterService, "com.ibm.team.scm.workspace.component.entry.cache",  cmpms.getDbProvider().getBlockSize()); 
						workspaceComponentToComponentEntryCache = cache = createTransactionalCacheWrapper(policy, distOpSvc, "com.ibm.team.scm.workspace.component.entry.cache", new WorkspaceComponentPairSerializer(), new UUIDValueSerializer());
					}
				}
			}
			return cache;
		}
	
    /**
     * Maps a component–versionable pair to its permission context. This policy is built without
     * the block size the other policies receive, and it uses a serializer specific to permission
     * contexts for values.
     */
    public ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> getComponentVersionableToPermissionsContextCache()
    throws TeamRepositoryException {
        ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> cache = componentVersionableToPermissionsContextCache;
        if(cache == null) {
            synchronized (this) {
                cache = componentVersionableToPermissionsContextCache;
                if(cache == null) {
                    ComponentVersionableToPermissionsContextPolicy policy = new ComponentVersionableToPermissionsContextPolicy(this.counterService, "com.ibm.team.scm.component.versionable.permissions.entry.cache"); 
                    componentVersionableToPermissionsContextCache = cache = createTransactionalCacheWrapper(policy, distOpSvc, "com.ibm.team.scm.component.versionable.permissions.entry.cache", new ComponentVersionablePairSerializer(), new PermissionsContextProviderSerializer());
                }
            }
        }
        return cache;
    }
	
	/**
	 * Maps a UUID to an AtomicInteger and takes the server query service as its query context;
	 * BaselineMediatorService receives it from createMediatorService.
	 */
	public ITransactionalCache<UUID, AtomicInteger, IServerQueryService> getBaselineIdsCache() throws TeamRepositoryException {
		    ITransactionalCache<UUID, AtomicInteger, IServerQueryService> cache = baselineIdsCache;
	        if(cache== null) {
	        	synchronized (this) {
	        		cache = baselineIdsCache;
	        		if(cache== null) {
	        			IDistributedMap.Serializer<AtomicInteger, byte[]> valueSerializer = new AtomicIntegerSerializer();
	        			baselineIdsCache = cache = createTransactionalCacheWrapper(new BaselineIdsPolicy(counterService,"com.ibm.team.scm.baseline.ids.cache"), distOpSvc,"com.ibm.team.scm.baseline.ids.cache", (IDistributedMap.Serializer) new UUIDKeySerializer(), valueSerializer);
	        		}
	        	}
	        }
	        return cache;
		}
	
	/**
	 * Returns a new VersionableMediatorService around baseService on every call, while the SQL
	 * helper and record cache inside it are shared. The counter and distributed-operation
	 * arguments are used only by the call that builds them, so later calls reuse a cache set up
	 * with the first call's services. The suffix parameter is not read.
	 */
	public IMediatorService createVersionableMediatorService(IMediatorService baseService, ICounterService counterSvc, IDistributedOperationService distOpSvc, String suffix) throws TeamRepositoryException {
		VQRSQLHelper helper = vqrSQLHelper;
		ITransactionalCache<UUID, VersionableQueryRecord, Connection> cache;
		if(helper == null) {
			synchronized (this) {
				helper = vqrSQLHelper;
				if(helper == null) {
					helper = new VQRSQLHelper(cmpms);
					// The cache policy for versionable query records is named "VQR" and uses the
					// new SQL helper to load records.
					TransactionalCache.Policy<UUID, UUID, VersionableQueryRecord, Connection, Long> policy = new VQRCachePolicy (counterSvc, "VQR", helper);
					IDistributedMap.Serializer<UUID, String> keySerializer = (IDistributedMap.Serializer) new UUIDKeySerializer();
					IDistributedMap.Serializer<VersionableQueryRecord, byte[]> valueSerializer = new VQRValueSerializer();
					cache = createTransactionalCacheWrapper(policy, distOpSvc, "com.ibm.team.scm.vqr.cache", keySerializer, valueSerializer);
					// The cache must be stored before the helper: the helper's volatile write is
					// what other threads check, so writing it last makes sure they never see a
					// helper with a null cache.
					vRecordCache = cache;
					vqrSQLHelper = helper;
				} else {
					// Another thread finished first while this one waited for the lock, so its
					// cache is read instead of building a second one.
					cache = vRecordCache;
				}
			}
		} else {
			// Fast path: the helper was already published, and the cache was written before it.
			cache = vRecordCache;
		}
		return new VersionableMediatorService(baseService, helper, cache, cmpms);
	}

	

	/**
	 * Factory hooks that the lazy getters call once each. Subclasses can override them to supply a
	 * different mediator, and whatever a factory returns is cached as is.
	 */
	protected HistoryGraphNodeMediator createHistoryGraphNodeMediator()
			throws TeamRepositoryException {
		return new HistoryGraphNodeMediator(cmpms, mappingService, counterService, distOpSvc, propSvc);
	}

	protected HistoricEntryMediator createHistoricEntryMediator() throws TeamRepositoryException {
		return new HistoricEntryMediator(cmpms, mappingService);
	}

	protected VersionIdentifierMediator createVersionIdentifierMediator() throws TeamRepositoryException {
		return new VersionIdentifierMediator(cmpms);
	}
	
	protected HistoryMigrationMediator createHistoryMigrationMediator()
			throws TeamRepositoryException {
		return new HistoryMigrationMediator(cmpms, mappingService, counterService, distOpSvc, propSvc);
	}
	
	/**
	 * Returns the shared history graph node mediator, creating it through
	 * createHistoryGraphNodeMediator under the provider lock. clearMediatorServices resets it, and
	 * the next call builds a new one.
	 */
	public HistoryGraphNodeMediator getHistoryGraphNodeMediator() throws TeamRepositoryException {
		HistoryGraphNodeMediator m = historyGraphNodeMediator;
		if(m == null) {
			synchronized (this) {
				m = historyGraphNodeMediator;
				if(m == null) {
					historyGraphNodeMediator = m = createHistoryGraphNodeMediator();
				}
			}
		}
		return m;
	}
	
	/**
	 * Same lazy, locked creation for the history migration mediator, which clearMediatorServices
	 * does not reset.
	 */
	public HistoryMigrationMediator getHistoryMigrationMediator() throws TeamRepositoryException {
		HistoryMigrationMediator m = historyMigrationMediator;
		if(m == null) {
			synchronized (this) {
				m = historyMigrationMediator;
				if(m == null) {
					historyMigrationMediator = m = createHistoryMigrationMediator();
				}
			}
		}
		return m;
	}
	
	/**
	 * Lazily creates and caches the historic entry mediator; the method name is used as it stands.
	 */
	public HistoricEntryMediator getHistoricEntryMediatorMediator() throws TeamRepositoryException {
		HistoricEntryMediator m = historicEntryMediator;
		if(m == null) {
			synchronized (this) {
				m = historicEntryMediator;
				if(m == null) {
					historicEntryMediator = m = createHistoricEntryMediator();
				}
			}
		}
		return m;
	}
	
	/**
	 * Lazily creates and caches the version identifier mediator from the component metadata
	 * provider service alone.
	 */
	public VersionIdentifierMediator getVersionIdentifierMediator() throws TeamRepositoryException {
		VersionIdentifierMediator m = versionIdentifierMediator;
		if(m == null) {
			synchronized (this) {
				m = versionIdentifierMediator;
				if(m == null) {
					versionIdentifierMediator = m = createVersionIdentifierMediator();
				}
			}
		}
		return m;
	}
	
	/**
	 * After the base class clears its mediators, only the history graph node mediator is dropped
	 * here. The migration, historic entry and version identifier mediators and all the caches stay
	 * in place.
	 */
	@Override
	public void clearMediatorServices() {
		super.clearMediatorServices();
		historyGraphNodeMediator = null;
	}

	/**
	 * Picks the mediator for an EClass by identity. Change histories, folders, change sets,
	 * suspended items, baselines and repository progress monitors wrap a document mediator;
	 * configurations wrap an object-relational one; any other class goes to the base class. Except
	 * for baselines and progress monitors, a null base mediator returns null.
	 */
	@Override
	protected IMediatorService createMediatorService(EClass eClass) {
		try {
			if(eClass == CHANGE_HISTORY) {
				// Change histories use the document mediator as their base, not the
				// object-relational one that configurations use.
				IMediatorService baseService = super.createDocumentMediatorService(eClass);
				if(baseService == null) {
					return null;
				} else {
					return new ChangeHistoryMediatorService(cmpms, mappingService, baseService);
				}
			} else if(eClass == CONFIGURATION) {
				IMediatorService baseService = super.createObjectRelationalMediatorService(eClass);
				if(baseService == null) {
					return null;
				} else {
					return new ConfigurationMediatorService(mappingService, cmpms, baseService);
				}
			}else if (eClass ==  FOLDER) {
				IMediatorService baseService = super.createDocumentMediatorService(eClass);
				if(baseService == null) {
					return null;
				} else {
					// Folders get the versionable mediator, which shares the query-record cache.
					// The folder item type name is passed as the suffix.
					return createVersionableMediatorService(baseService, this.counterService, distOpSvc, IFolder.ITEM_TYPE.getName());
				}
			} else if(eClass == CHANGE_SET) {
				IMediatorService baseService = super.createDocumentMediatorService(eClass);
				if(baseService == null) {
					return null;
				} else {
					return new ChangeSetMediatorService(cmpms, mappingService, counterService, distOpSvc,propSvc, baseService);
				}
			} else if(eClass == SUSPENDED) {
				IMediatorService baseService = super.createDocumentMediatorService(eClass);
				if(baseService == null) {
					return null;
				} else {
					return new SuspendedMediatorService(cmpms, mappingService, counterService, baseService, distOpSvc, propSvc);
				}
			} else if(eClass == BASELINE) {
				// Baselines are not null-checked: the document mediator is passed as is, together
				// with the lazily built baseline-id cache and the shared history graph node
				// mediator.
				return new BaselineMediatorService(getBaselineIdsCache(), super.createDocumentMediatorService(eClass), getHistoryGraphNodeMediator());
			} else if(eClass == REPOSITORY_PROGRESS_MONITOR) {
				// Calls createDocumentMediatorService without super; this class does not override
				// it, so it still reaches the inherited version.
				return new RepositoryProgressMonitorMediatorService(cmpms, createDocumentMediatorService(eClass));
			} else {
				return super.createMediatorService(eClass);
			}
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds each SCM-specific table to the schema, one method per table or group of tables.
	 */
	@Override
	protected void addCustomTables() throws MappingException  {
		addStateComponentQueryTable();
		addQueryTable();
		addAuthTokenTable();
		addContentTables();
		addVersionablePermissionsTable();
		addPendingPortsTable();
		addUndoneChangesTable();
		addCurrentPortTable();
		addHistoryGraphNodeTable();
		addHistoryGraphNodeMigrationTable();
		addMigrationDeferredTable();
		addHistoricEntryTable();
		addVersionIdentifiersTable();

		// The base class's custom tables are added after all the SCM tables.
		super.addCustomTables();
	}

	/**
	 * One row per item id. Rows are looked up by required id through the non-unique
	 * REQUIRED_INDEX, and the item type is a non-null string of up to 1000 characters.
	 */
	private void addMigrationDeferredTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		Table table = helper.createTable(getSchemaMap().getSchema(),
				MIGRATION_DEFERRED_TABLE_LOGICAL_NAME);
		Column itemCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), MIGRATION_ITEM_ID_LOGICAL_NAME, false);
		Column rqdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), MIGRATION_REQUIRED_ID_LOGICAL_NAME, false);
		
		// Uses the inherited createStringColumn, not the helper's version that the other tables
		// use.
		createStringColumn(table, MIGRATION_ITEM_TYPE_LOGICAL_NAME, 1000, false);
		helper.addIndex(table, new Column[] {rqdCol}, "REQUIRED_INDEX", false);
		helper.addPrimaryKey(table, new Column[] {itemCol});
	}
	

	/**
	 * One row per state–component pair; both columns make up the primary key, so duplicate pairs
	 * cannot be stored.
	 */
	private void addStateComponentQueryTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		Table table = helper.createTable(getSchemaMap().getSchema(),
				STATCOMP_TABLE_LOGICAL_NAME);
		Column stateCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), STATCOMP_STATE_LOGICAL_NAME, false);
		Column compCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), STATCOMP_COMPONENT_LOGICAL_NAME, false);
		helper.addPrimaryKey(table, new Column[] {stateCol, compCol});
	}

	/**
	 * Graph nodes are keyed by hash. The hash and ancestor-hash columns are created with the UUID
	 * type and then given a fixed-width string type, and the change-set state and ancestor hash
	 * may be null.
	 */
	private void addHistoryGraphNodeTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);

		Table table = helper.createTable(getSchemaMap().getSchema(),
				HGN_TABLE_LOGICAL_NAME);
		Column csCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HGN_CHANGE_SET_LOGICAL_NAME, false);
		helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HGN_CHANGE_SET_STATE_LOGICAL_NAME, true);
		Column hashCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HGN_HASH_LOGICAL_NAME, false);
		// Converting an empty string measures what the database provider adds to every converted
		// input, so the fixed string width is that amount plus HASH_SIZE characters.
		int dbPrefixLength = cmpms.getDbProvider().convertInputStringData("").length();
		String stringType = this.cmpms.getDbProvider().getFixedStringColumnType( dbPrefixLength+HASH_SIZE);
		hashCol.setDbType(stringType);
		Column ancestorHashCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HGN_ANCESTOR_HASH_LOGICAL_NAME, true);
		ancestorHashCol.setDbType(stringType);
		helper.createColumn(table, EcorePackage.eINSTANCE.getELong(), HGN_RANK_LOGICAL_NAME, false);
		Column uuidCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HGN_UUID_LOGICAL_NAME, false);
		// The UUID index is unique, the (hash, ancestor hash) index is unique, and the change-set
		// index is non-unique, so many nodes can point at one change set.
		helper.addIndex(table, new Column[] {uuidCol},  "graph_node_uuid", true);
		helper.addIndex(table, new Column[] {hashCol, ancestorHashCol},  "graph_node_ancestor", true);
		helper.addIndex(table, new Column[] {csCol},  "graph_node_cs", false);
		helper.addPrimaryKey(table, new Column[] {hashCol});
		
		
	}

	/**
	 * One row per change history id. The unique consolidation_idx on (change history, consolidated
	 * id) adds an index path for lookups by both.
	 */
	private void addHistoryGraphNodeMigrationTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		
		Table table = helper.createTable(getSchemaMap().getSchema(),
				HGN_MIGRATION_TABLE_LOGICAL_NAME);
		Column chCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HGN_MIGRATION_CHANGE_HISTORY_LOGICAL_NAME, false);

		Column consolidatedCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HGN_MIGRATION_CONSOLIDATED_ID_LOGICAL_NAME, true);
		
		Column hashCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HGN_MIGRATION_GRAPH_NODE_HASH_LOGICAL_NAME, false);
		// The graph node hash gets the same fixed string width as the HISTORY_GRAPH_NODE hash
		// columns: the provider's conversion overhead plus HASH_SIZE.
		int dbPrefixLength = cmpms.getDbProvider().convertInputStringData("").length();
		String stringType = this.cmpms.getDbProvider().getFixedStringColumnType( dbPrefixLength+HASH_SIZE);
		hashCol.setDbType(stringType);
		helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HGN_MIGRATION_COMPONENT_LOGICAL_NAME, false);
		helper.addIndex(table, new Column[] {chCol, consolidatedCol}, "consolidation_idx", true); 
		helper.addPrimaryKey(table, new Column[] {chCol});

	}

	/**
	 * Each historic entry is keyed by (component, workspace, entry index), so entries for one
	 * component in one workspace are ordered by the long index. The graph node id and basis node
	 * hash use the fixed hash string type.
	 */
	private void addHistoricEntryTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		
		Table table = helper.createTable(getSchemaMap().getSchema(),
				HE_TABLE_LOGICAL_NAME);
		Column workspaceIdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HE_WORKSPACE_ID_LOGICAL_NAME, false);
		Column componentIdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HE_COMPONENT_ID_LOGICAL_NAME, false);
		Column graphNodeIdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HE_GRAPH_NODE_ID_LOGICAL_NAME, false);
		int dbPrefixLength = cmpms.getDbProvider().convertInputStringData("").length();
		String nodeHashType = this.cmpms.getDbProvider().getFixedStringColumnType(dbPrefixLength+HASH_SIZE);
		graphNodeIdCol.setDbType(nodeHashType);
		Column indexIdCol = helper.createColumn(table, EcorePackage.eINSTANCE.getELong(), HE_INDEX_LOGICAL_NAME, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), HE_OPERATION_LOGICAL_NAME, false);
		helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HE_CONTRIBUTOR_ID_LOGICAL_NAME, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getELong(), HE_DATE_LOGICAL_NAME, false);
		// Basis id, basis node rank and basis node hash may be null, while basis count is
		// required.
		Column basisCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HE_BASIS_ID_NAME, true);
		helper.createColumn(table, EcorePackage.eINSTANCE.getELong(), HE_BASIS_COUNT, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getELong(), HE_BASIS_NODE_RANK, true);
		Column basisNodeCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), HE_BASIS_NODE_HASH, true);
		basisNodeCol.setDbType(nodeHashType);
		helper.createColumn(table, EcorePackage.eINSTANCE.getEByteArray(), HE_PARTS_LOGICAL_NAME, false);
		helper.addPrimaryKey(table, new Column[] {componentIdCol,workspaceIdCol,indexIdCol});
		// basis_idx supports lookups by basis within a component and workspace; basis_hash_idx
		// leads with the entry index, then the basis node hash, component and workspace.
		helper.addIndex(table, new Column[] {componentIdCol,workspaceIdCol,basisCol}, "basis_idx", false);
		helper.addIndex(table, new Column[] {indexIdCol, basisNodeCol,componentIdCol,workspaceIdCol}, "basis_hash_idx", false);
		
	}

	
	/**
	 * One row per item state. The only secondary index, name_idx, is on the normalized name column
	 * (nameCol), not on the plain name column.
	 */
	private void addQueryTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		
		Table table = helper.createTable(getSchemaMap().getSchema(),
				VQ_TABLE_LOGICAL_NAME);
		helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), VQ_ITEM_TYPE_LOGICAL_NAME, false);
		// Parent, name and normalized name are nullable; the normalized name is allowed 500
		// characters against 250 for the name.
		helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), VQ_PARENT_LOGICAL_NAME, true);
		helper.createStringColumn(table, VQ_NAME_LOGICAL_NAME, 250, true);
		Column nameCol = helper.createStringColumn(table, VQ_NORMALIZED_NAME_LOGICAL_NAME, 500, true);
		Column stateCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), VQ_STATE_LOGICAL_NAME, false);
		helper.addPrimaryKey(table, new Column[]{stateCol});
		helper.addIndex(table, new Column[]{nameCol},"name_idx", false);
	}
	
	/**
	 * One row per item in a component, holding a read context type and id; storing a second
	 * context for the same item and component breaks the primary key.
	 */
	private void addVersionablePermissionsTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		
		Table table = helper.createTable(getSchemaMap().getSchema(),
				VP_TABLE_LOGICAL_NAME);
		helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), VP_READ_CONTEXT_TYPE_LOGICAL_NAME, false);
		helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), VP_READ_CONTEXT_ID_LOGICAL_NAME, false);
		Column itemCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), VP_ITEM_ID_LOGICAL_NAME, false);
		Column compCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), VP_COMPONENT_LOGICAL_NAME, false);
		helper.addPrimaryKey(table, new Column[]{itemCol, compCol});
		
	}

	/**
	 * Keyed by (workspace, component, source id), so a source is queued at most once per workspace
	 * and component. PORT_ORDER_IDX lets entries for one workspace and component be read in order
	 * index order.
	 */
	private void addPendingPortsTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		
		Table table = helper.createTable(getSchemaMap().getSchema(),
				AQ_TABLE_LOGICAL_NAME);
		Column indexCol = helper.createColumn(table, EcorePackage.eINSTANCE.getELong(), AQ_INDEX_LOGICAL_NAME, false);
		Column workspaceIdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), AQ_WORKSPACE_ID_LOGICAL_NAME, false);
		Column componentIdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), AQ_COMPONENT_ID_LOGICAL_NAME, false);
		Column portIdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), AQ_SOURCE_ID_LOGICAL_NAME, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), AQ_SOURCE_TYPE_LOGICAL_NAME, false);
	
		helper.addPrimaryKey(table, new Column[] {workspaceIdCol, componentIdCol, portIdCol});
		helper.addIndex(table, new Column[]{workspaceIdCol, componentIdCol, indexCol},"PORT_ORDER_IDX", false);
	}
	
	/**
	 * At most one current patch per workspace and component. The target change set may be null;
	 * the details are stored as a non-null byte array.
	 */
	private void addCurrentPortTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		
		Table table = helper.createTable(getSchemaMap().getSchema(),
				CP_TABLE_LOGICAL_NAME);
		Column workspaceCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), CP_WORKSPACE_LOGICAL_NAME, false);
		Column compCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), CP_COMPONENT_LOGICAL_NAME, false);
		helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), CP_TARGET_CHANGE_SET_LOGICAL_NAME, true);
		helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), CP_SOURCE_ID_LOGICAL_NAME, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), CP_SOURCE_TYPE_LOGICAL_NAME, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getEByteArray(), CP_DETAILS_LOGICAL_NAME, false);
		helper.addPrimaryKey(table, new Column[]{workspaceCol, compCol});
	}
	
	
	/**
	 * Each item state has one version id. The unique index on (item, version id, repository) keeps
	 * a version id from repeating for the same item within one repository.
	 */
	private void addVersionIdentifiersTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
    		
		Table table = helper.createTable(getSchemaMap().getSchema(),
				VI_TABLE_LOGICAL_NAME);
		Column itemIdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), VI_ITEM_LOGICAL_NAME, false);
		Column itemStateIdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), VI_ITEM_STATE_LOGICAL_NAME, false);
		Column versionIdCol =  helper.createStringColumn(table, VI_VERSION_ID_LOGICAL_NAME, 64, false);
		Column repositoryIdCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), VI_REPOSITORY_LOGICAL_NAME, false);
		helper.addPrimaryKey(table, new Column[] {itemStateIdCol });
		helper.addIndex(table, new Column[] {itemIdCol, versionIdCol, repositoryIdCol}, "item_version_id_idx", true);
		
		// Second table from the same helper: one row per item holding its largest version string,
		// with the same 64-character width as the version id column.
		Table lvnTable = helper.createTable(getSchemaMap().getSchema(),
				LVN_TABLE_LOGICAL_NAME);
		Column lvnItemIdCol = helper.createColumn(lvnTable, RepositoryPackage.eINSTANCE.getUUID(), LVN_ITEM_LOGICAL_NAME, false);
		helper.createStringColumn(lvnTable, LVN_LARGEST_VERSION_LOGICAL_NAME, 64, false);
		helper.addPrimaryKey(lvnTable, new Column[] {lvnItemIdCol});
		
	}
	
	/**
	 * One token row per username, limited to 250 characters; the token value is a non-null byte
	 * array.
	 */
	private void addAuthTokenTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		
		Table table = helper.createTable(getSchemaMap().getSchema(),
				AT_TABLE_LOGICAL_NAME);
		Column usernameCol = helper.createStringColumn(table, AT_USERNAME_LOGICAL_NAME, 250, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getEByteArray(), AT_VALUE_LOGICAL_NAME, false);
		helper.addPrimaryKey(table, new Column[]{usernameCol});
		
	}
	
	
	/**
	 * Builds two tables with one helper, CONTENT and then CONTENT_CLAIMER, reusing the table
	 * variable for the second.
	 */
	private void addContentTables() throws MappingException {  
		TableCreationHelper helper = new TableCreationHelper(genContext);
		
		// content table
		Table table = helper.createTable(getSchemaMap().getSchema(),
				CONTENT_TABLE_LOGICAL_NAME);
		Column hashCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), CONTENT_HASH_LOGICAL_NAME, false); 
		// Unlike the graph node tables, content hash columns get exactly HASH_SIZE characters,
		// with no provider conversion overhead added.
		hashCol.setDbType(this.cmpms.getDbProvider().getFixedStringColumnType(HASH_SIZE));
		Column seqCol = helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), CONTENT_SEQUENCE_LOGICAL_NAME, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getELong(), CONTENT_STORED_SIZE_LOGICAL_NAME, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getELong(), CONTENT_EXPANDED_SIZE_LOGICAL_NAME, false);
		helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), CONTENT_STORAGE_METHOD_LOGICAL_NAME, false);
		Column deltaPred = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), CONTENT_DELTA_PREDECESSOR_LOGICAL_NAME,true);
		deltaPred.setDbType(this.cmpms.getDbProvider().getFixedStringColumnType(HASH_SIZE));
		Column deletedCol = helper.createColumn(table, EcorePackage.eINSTANCE.getEBoolean(), CONTENT_DELETED_LOGICAL_NAME, false); 
		// The deleted flag is non-null with a literal default of false, so inserts that leave it
		// out get false.
		deletedCol.setDefaultValueLiteral("false");
		helper.createColumn(table, EcorePackage.eINSTANCE.getEByteArray(), CONTENT_BYTES_LOGICAL_NAME, true);
		// The primary key on the contents table includes the sequence,
		// so several entries can be stored for the same content hash
		helper.addPrimaryKey(table, new Column[] {hashCol, seqCol});
		
		// content claimer table
		table = helper.createTable(getSchemaMap().getSchema(),
				CONTENT_CLAIMER_TABLE_LOGICAL_NAME);
		// The claimer id is a plain string column of HASH_SIZE length, while the claimed-content
		// and properties hashes are UUID-typed columns retyped to fixed strings.
		Column claimerId = helper.createStringColumn(table, CONTENT_CLAIMER_ID_LOGICAL_NAME, HASH_SIZE, false);
		Column claimedContentHash = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), CONTENT_CLAIMER_CLAIMED_CONTENT_HASH_LOGICAL_NAME,false);
		claimedContentHash.setDbType(this.cmpms.getDbProvider().getFixedStringColumnType(HASH_SIZE));
		Column propertiesHash = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), CONTENT_CLAIMER_PROPERTIES_HASH_LOGICAL_NAME,true);
		propertiesHash.setDbType(this.cmpms.getDbProvider().getFixedStringColumnType(HASH_SIZE));
		Column claimerType = helper.createColumn(table, EcorePackage.eINSTANCE.getEInt(), CONTENT_CLAIMER_TYPE_LOGICAL_NAME, false);
		Column claimedDate = helper.createColumn(table, RepositoryPackage.eINSTANCE.getTimestamp(),  CONTENT_CLAIMER_CLAIMED_DATE_LOGICAL_NAME,false);
		
		// Claimers are found by claimed hash, by claimer with both hashes, or by claimer type with
		// claimed date; none of these indexes is unique.
		helper.addIndex(table, new Column[]{claimedContentHash} , "CLAIMED_IDX", false);
		helper.addIndex(table, new Column[]{claimerId, claimedContentHash, propertiesHash} , "CLAIMER_IDX", false);
		helper.addIndex(table, new Column[]{claimerType, claimedDate} , "DATE_IDX", false);

		// the content claimer table has no primary key
		
		
	}
	
	
	/**
	 * One row per change set–versionable pair. VERSIONABLE_IDX serves lookups by versionable
	 * alone, which the primary key cannot serve because it leads with the change set.
	 */
	private void addUndoneChangesTable() throws MappingException {
		TableCreationHelper helper = new TableCreationHelper(genContext);
		
		Table table = helper.createTable(getSchemaMap().getSchema(),
				UNDONECHANGES_TABLE_LOGICAL_NAME);
		Column csCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), UNDONECHANGES_CHANGE_SET_LOGICAL_NAME, false);

		Column vCol = helper.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), UNDONECHANGES_VERSIONABLE_LOGICAL_NAME, false);
		
		helper.addPrimaryKey(table, new Column[]{csCol, vCol});
		helper.addIndex(table, new Column[]{vCol}, "VERSIONABLE_IDX", false);
	}
	
	/**
	 * State-selection child tables get no generated parent-key index; every other child table
	 * keeps the base behaviour.
	 */
	@Override
	protected void addParentKeyIndex(ChildTableMap childMap)
			throws MappingException {
		if(childMap.getFeatureMap().getEReferenceType() == ScmPackage.eINSTANCE.getStateSelection()) {
			// no parent key index for state selections
			return;
		} else {
			super.addParentKeyIndex(childMap);
		}
	}
	
	/**
	 * The default helper primary key is skipped for state selections, because mapHelperFeatures
	 * gives them a composite key of their own.
	 */
	@Override
	protected void addPrimaryKeyForHelper(ChildTableMap tableMap,
			boolean configAware) throws MappingException {
		if(tableMap.getFeatureMap().getEReferenceType() != ScmPackage.eINSTANCE.getStateSelection()) {
			super.addPrimaryKeyForHelper(tableMap, configAware);
		}
	}


	@Override
	protected void mapHelperFeatures(EClass helperClass, FeatureMap childMap) throws MappingException {
		// The base mapping must run first so the child table map and its columns exist before the
		// custom state-selection key is added.
		super.mapHelperFeatures(helperClass, childMap);
		if(helperClass == ScmPackage.eINSTANCE.getStateSelection()) {
			// The cast assumes the state-selection feature is mapped as multivalued; any other
			// feature map type fails with a ClassCastException.
			addPrimaryKeyForStateSelections(((MultivaluedFeatureMap) childMap).getChildTableMap());
		}
	}
	/**
	 * State selections are conceptually values on what is essentially
	 * a join table.  So the table map is keyed on (parent_id, item_id)
	 */
	private void addPrimaryKeyForStateSelections(ChildTableMap tableMap) throws MappingException { 
		// The parent key column and the column holding the id of the selected item together form
		// the key, so one item can appear only once under a parent.
		ColumnMap parentId = tableMap.getParentKeyColumn();
		ColumnMap childId = this.getTargetIdColumnForReference(tableMap, ScmPackage.eINSTANCE.getStateSelection_Item()) ;
		addPrimaryKey(tableMap, new ColumnMap[] {parentId, childId});
	}


	/**
	 * Positions are stored only for recent change-history entries, change merges and the cached
	 * previous entries of a change history; child tables of all other features are stored without
	 * a position.
	 */
	protected boolean shouldPersistPosition(ChildTableMap childTableMap) {
		EStructuralFeature feature = childTableMap.getFeatureMap().getFeature();
		if(feature == ScmPackage.eINSTANCE.getChangeHistory_RecentEntries()) {
			return true;
		} else if (feature == ScmPackage.eINSTANCE.getChange_Merges()) {
			return true;
		} else if (feature == ScmPackage.eINSTANCE.getChangeHistory_CachedAllPrevious()) {
			return true;
		} else {
			return false;
		}
	}

	// only unique queryable properties are indexed
	@Override
	protected void addIndexForQueryableProperty(AbstractORMap parentMap,
			boolean isUnique, ColumnMap qpCol, String baseName)
			throws MappingException {
		
		
		
		// Non-unique queryable properties get no index; unique ones fall through to the base index
		// creation.
		if(!isUnique) {
			return;
		} else {
			super.addIndexForQueryableProperty(parentMap, isUnique, qpCol,
					baseName);
		}
	}

	/**
	 * Empty override: handles get no discriminator index.
	 */
	protected void addDiscrimintatorIndexForHandle(FeatureMap childMap) {
		// no discriminator index is added for handles
	}

	/**
	 * Adds extra indexes to the tables of state selections, change history entries and changes;
	 * every other class keeps the base class's custom indices.
	 */
	@Override
	protected void addCustomIndices(EClass eClass, AbstractORMap parentMap) throws MappingException  {
		
		if(eClass == ScmPackage.eINSTANCE.getStateSelection()) {
			addStateSelectionIndices(parentMap);
		}else if(eClass == ScmPackage.eINSTANCE.getChangeHistoryEntry()) {
			addChangeHistoryEntryIndices(parentMap);
		}else if(eClass == ScmPackage.eINSTANCE.getChange()) {
			addChangeIndices(parentMap);
		} else {
		
			super.addCustomIndices(eClass, parentMap);
		}
	}


/**
 * Indexes changes by the id of the changed item and then the parent key, so changes to one item
 * can be found across parents.
 */
private void addChangeIndices(AbstractORMap parentMap) throws MappingException {
	ColumnMap item_itemID = this.getTargetIdColumnForReference(parentMap, ScmPackage.eINSTANCE.getChange_Item());
	// Assumes the change is mapped as a child table; the cast fails for any other table map.
	ColumnMap parentId = ((ChildTableMap) parentMap.getTableMap()).getParentKeyColumn();
	addIndex(parentMap.getTableMap(), new ColumnMap[] {item_itemID, parentId}, "CHANGE_CUSTOM", false);
	
}

/**
 * Indexes change history entries by parent key and then change set id, so an entry for a given
 * change set can be found within one history.
 */
private void addChangeHistoryEntryIndices(AbstractORMap parentMap) throws MappingException {
	ColumnMap parentId = ((ChildTableMap) parentMap.getTableMap()).getParentKeyColumn();
	ColumnMap cs_itemID = this.getTargetIdColumnForReference(parentMap, ScmPackage.eINSTANCE.getChangeHistoryEntry_ChangeSet());
	addIndex(parentMap.getTableMap(), new ColumnMap[] {parentId, cs_itemID}, "CHGHISTENT_CUSTOM", false);
		
}


/**
 * Adds three non-unique indexes to the state-selection table: parent with state, parent with the
 * parent attribute, and locked-by with parent, so rows locked by one value can be searched first
 * by that value.
 */
private void addStateSelectionIndices(AbstractORMap parentMap) throws MappingException  {
		ColumnMap parentId = ((ChildTableMap) parentMap.getTableMap()).getParentKeyColumn();
		ColumnMap state = this.getAttributeColumn(parentMap, ScmPackage.eINSTANCE.getStateSelection_State());
		addIndex(parentMap.getTableMap(), new ColumnMap[] {parentId, state}, "COMP_SS_STATE", false);
		ColumnMap parent = this.getAttributeColumn(parentMap, ScmPackage.eINSTANCE.getStateSelection_Parent());
		addIndex(parentMap.getTableMap(), new ColumnMap[] {parentId, parent}, "COMP_SS_PARENT", false);
		ColumnMap lockedBy = this.getAttributeColumn(parentMap, ScmPackage.eINSTANCE.getStateSelection_LockedBy());
		addIndex(parentMap.getTableMap(), new ColumnMap[] {lockedBy, parentId}, "COMP_SS_LOCKED_BY", false);
	}

	/**
	 * Empty override: warnings about non-unique references are not issued.
	 */
	protected void warnAboutNonUniqueReference(EReference reference) {
		// warnings about non-unique references are suppressed
	}

	/**
	 * Character width of the hash columns: the content tables use it as it is, while the graph
	 * node and historic entry tables add the database provider's string conversion overhead.
	 */
	public final static int HASH_SIZE=43;

}
