/*
 * Stores, removes and checks per-item read-access contexts for versionables within a component. It
 * keeps them as database rows written through a helper and in a transactional cache keyed by
 * component and item pairs. Lookups go through fetchPermissions, which asks the cache for every
 * pair at once, waits on each future and groups the items by the item ID of their read context.
 * Read and write checks first test the permissions-enabled property on the component's owner
 * record, or the context manager's read-permission switch, and report every item as readable when
 * it is off. Saving inserts or updates rows, replaces the cache entries within the current
 * transaction, turns on the owner's property and, for team-area contexts, enables read access on
 * that team area; a null context ID or a provider without a read context routes to deletion
 * instead. Instances are built only through the createFor factories.
 */
package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto2.PermissionContextProvider;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.IReadOnlyModeProvider;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.ComponentVersionablePair;
import com.ibm.team.scm.service.internal.db.metadata.ComponentVersionableToPermissionsContextPolicy;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.VersionablePermissionsCacheContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.permissions.VersionablePermissionsHelper;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class VersionablePermissionsProvider implements IVersionablePermissionProvider {

	/**
	 * Writes, updates and deletes permission rows, and is handed to every query context so cache
	 * misses can load rows; it is set once by the constructor.
	 */
	VersionablePermissionsHelper helper;

	/**
	 * Uses the workspace-component pair when the provider carries one; otherwise it loads the
	 * history graph node and returns the component of that node's change set. The argument is cast
	 * to ConfigurationProvider, so any other implementation throws ClassCastException here.
	 */
	static public IComponentHandle getComponent(ScmTransactionContext rtc, ServiceConfigurationProvider configurationProvider) throws TeamRepositoryException {
		ConfigurationProvider configProvider = (ConfigurationProvider) configurationProvider;
		WorkspaceComponentPair workspaceComponentPair = configProvider.getWorkspaceComponentPair();
		if(workspaceComponentPair != null) {
			return workspaceComponentPair.getComponent();
		}
		HistoryGraphNode hg = HistoryGraphUtil.getGraphNode(configurationProvider, rtc);
		IChangeSet cs = (IChangeSet) rtc.fetchLatest(hg.getChangeSetHandle());
		return cs.getComponent();
	}
	
	/**
	 * The configuration's stored key is either a history graph node hash or a component entry ID;
	 * a graph node is tried first and its change set supplies the component.
	 */
	public static IComponentHandle getComponent(ScmTransactionContext rtc, ConfigurationHandle configHandle) throws TeamRepositoryException {
		String graphNodeHashOrComponentEntryId = rtc.getGraphNodeHashOrComponentEntryId(configHandle);
		HistoryGraphNode node = rtc.fetchHistoryGraphNode(graphNodeHashOrComponentEntryId);
		if (node != null) {
			ChangeSet changeSet = rtc.fetchLatest(node.getChangeSetHandle());
			return changeSet.getComponent();			
		} else {
			// No graph node matched, so the key is parsed as the item ID of a component entry, and
			// that entry's component is returned.
			ComponentEntryHandle componentEntryHandle = ScmFactory.eINSTANCE.createComponentEntryHandle();
			componentEntryHandle.setItemId(UUID.valueOf(graphNodeHashOrComponentEntryId));
			ComponentEntry componentEntry = rtc.fetchLatest(componentEntryHandle);
			return componentEntry.getComponent();
		}		
	}
	
	/**
	 * Both services come from the transaction's called service. If asking for the read-only mode
	 * service throws IllegalArgumentException, a read-access mode provider is used instead.
	 * MappingException from building the helper is rethrown unchecked, keeping its message and
	 * cause.
	 */
	public static IVersionablePermissionProvider createFor(ScmTransactionContext rtc) {
		try {
			IComponentMetadataProviderManagerService cmpms = rtc.getServiceCalled().getService(IComponentMetadataProviderManagerService.class);		
			IReadOnlyModeProvider romp;
			try {
				IReadOnlyModeService service = rtc.getServiceCalled().getService(IReadOnlyModeService.class);					
				romp = IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(service);
			} catch(IllegalArgumentException e) {
				romp = IReadOnlyModeProvider.FACTORY.forReadAccess();
			}
			return new VersionablePermissionsProvider(new VersionablePermissionsHelper(cmpms, romp));
		} catch (MappingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * For callers that have only the metadata manager service; the read-only mode is fixed to read
	 * access.
	 */
	public static IVersionablePermissionProvider createFor(IComponentMetadataProviderManagerService service) {
		try {
			return new VersionablePermissionsProvider(new VersionablePermissionsHelper(service, IReadOnlyModeProvider.FACTORY.forReadAccess()));
		} catch (MappingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Private so that every instance is built through one of the createFor factories.
	 */
	private VersionablePermissionsProvider(VersionablePermissionsHelper versionablePermissionsHelper) {
		this.helper = versionablePermissionsHelper;
	}

	@Override
	public boolean[] validatePermissionsForSave(ScmTransactionContext rtc, IComponentHandle componentHandle, IVersionableHandle[] versionables) throws TeamRepositoryException {
		UUID[] itemsIds = new UUID[versionables.length];
		for (int i = 0; i < versionables.length; i++) {
			itemsIds[i] = versionables[i].getItemId();
		}

		IVersionablePermissionsReport[] permissions = getPermissions(rtc, componentHandle.getItemId(), itemsIds, false);
		Map<UUID, IPermissionContextProvider> itemToContextMap = buildItem2ContextMap(permissions);
		IContextManagerService cms = rtc.getServiceCalled().getService(IContextManagerService.class);

		boolean[] result = new boolean[versionables.length];
		for (int i = 0; i < versionables.length; i++) {
			// An item without a read context has no map entry; the null lookup is treated as
			// modifiable.
			result[i] = modifyableByCurrentUser(cms, itemToContextMap.get(itemsIds[i]));
		}
		return result;
	}

	/**
	 * Inverts the reports into item ID to context, since each report lists every item sharing one
	 * context. An item listed by several reports keeps the context of the last report iterated.
	 */
	private Map<UUID, IPermissionContextProvider> buildItem2ContextMap(IVersionablePermissionsReport[] records) {
		Map<UUID, IPermissionContextProvider> itemToContextMap = new HashMap<UUID, IPermissionContextProvider>();
		for (IVersionablePermissionsReport r : records) {
			for (Object o : r.getItemsIds()) {
				UUID uuid = (UUID) o;
				itemToContextMap.put(uuid, r.getContext());
			}
		}
		return itemToContextMap;
	}

	/**
	 * The type checks below leave the result unchanged, so an item is modifiable exactly when the
	 * user is in its read context or it has none.
	 */
	private boolean modifyableByCurrentUser(IContextManagerService contextManagerService, IPermissionContextProvider context) throws TeamRepositoryException {
		if (context == null) {
			// In case of no permissions, default to being true
			return true;
		}

		if (contextManagerService.isUserInContext(context.getReadContext().getItemId())) {
			if (context.getReadContext() instanceof IProjectAreaHandle) {
				// TODO Handle project areas correctly
			} else if (context.getReadContext() instanceof ITeamAreaHandle) {
				// TODO Handle team areas correctly
			} else if (context.getReadContext() instanceof IContributorHandle) {
				// In the case the read context is a contributor handle, it is
				// visible. In this case, we don't like partially visible stuff:
				// it cannot be made visible only part of the time. Therefore if
				// a contributor cannot see it, it cannot modify it either.
				// In short: nothing to do here, since we already know it should
				// be
				// visible
			}
			return true;
		}
		return false;
	}

	@Override
	public void savePermissions(ScmTransactionContext rtc, UUID componentId, UUID[] itemIds, UUID contextId, int contextType) throws TeamRepositoryException {
		if (contextId != null) {
			RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)rtc.getMediator();
			Connection conn = mediator.getTxConnection();	

			Set<UUID> itemsWithPermissions = new HashSet<UUID>();

			ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class).getCurrentTransactionStatus();

			ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> cache = getVersionablePermissionsCache(rtc);

			// Existing contexts are read first so that each item gets an update when it already
			// resolves to a read context and an insert otherwise.
			IVersionablePermissionsReport[] records = fetchPermissions(cache, createQueryContext(conn), txnStatus, componentId, itemIds);
			for(IVersionablePermissionsReport r : records) {
				itemsWithPermissions.addAll(r.getItemsIds());
			}

			Component component = rtc.fetchLatest((IComponent.ITEM_TYPE.createItemHandle(componentId, null)));
			ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
			ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
			// The first save on a component turns on the enabled property of its owner record, so
			// later read checks stop short-circuiting to all-readable. The edited working copy is
			// then checked against property constraints.
			if (!hasVersionablePermissionsEnabled(ownerRecord)) {
				ComponentOwner workingCopy = (ComponentOwner)rtc.getWorkingCopy(rtc.fetchLatest(ownerRecordHandle));
				workingCopy.getProperties().put(PERMISSIONS_ENABLED_KEY,  Boolean.toString(true));
				ValidationUtils.checkPropertyConstraints(workingCopy);
			}

			// One provider instance serves as the cached value for every item saved in this call.
			IPermissionContextProvider pcp = VersionablePermissionsHelper.createPermissionContextProvider(contextId, contextType);

			for (int i = 0; i < itemIds.length; i++) {
				UUID itemId = itemIds[i];
				if (itemsWithPermissions.contains(itemId)) {
					this.helper.updatePermission(conn, itemId, componentId, contextType, contextId);
				} else {
					this.helper.addPermission(conn, itemId, componentId, contextType, contextId);
				}

				// The entry is replaced within the current transaction, so later lookups in the
				// same transaction see the new context without rereading the row.
				cache.replaceInTxn(new ComponentVersionablePair(componentId, itemId), pcp, txnStatus);
			}

			// Maps the numeric type back to an item type; only team-area contexts get the extra
			// step of enabling read access for that team area, keyed by the owner record's UUID
			// string.
			ItemType type = ItemTypesToDBIDs.INSTANCE.getType(contextType);
			if (type.equals(ITeamArea.ITEM_TYPE)) {
				IItemHandle handle = type.createItemHandle(contextId, null);
				IProcessServerService pss = rtc.service(IProcessServerService.class);
				pss.enableTeamAreaReadAccessContext((ITeamAreaHandle) handle, ownerRecordHandle.getItemId().getUuidValue());

			}
		} else {
			deletePermissions(rtc, componentId, itemIds);
		}
	}

	@Override
	public void savePermissions(ScmTransactionContext rtc, UUID componentId, UUID[] itemIds, IPermissionContextProvider contextProvider) throws TeamRepositoryException {
		// A provider with no read context removes the permissions; otherwise its handle is split
		// into ID and numeric type for the ID-based overload.
		PermissionContextProvider pcp = (PermissionContextProvider)contextProvider;
		// Flag bit 1 marks a present read context
		if ((pcp.getFlags() & 1) != 0) {
			IAuditableHandle readContextHandle = pcp.getReadContext();
			UUID contextId = readContextHandle.getItemId();
			// The DB ID of the handle's item type; the ID-based overload maps it back with
			// ItemTypesToDBIDs.getType.
			int contextType = getContextType(readContextHandle);
			savePermissions(rtc, componentId, itemIds, contextId, contextType);
		} else {
			deletePermissions(rtc, componentId, itemIds);
		}
	}

	@Override
	public void savePermissions(ScmTransactionContext rtc, IComponentHandle componentHandle, IVersionableHandle[] versionables, IPermissionContextProvider contextProvider)
			throws TeamRepositoryException {
		// Item IDs keep the input order of the handles.
		UUID[] itemIds = asItemIds(versionables);

		savePermissions(rtc, componentHandle.getItemId(), itemIds, contextProvider);
	}

	/**
	 * Numeric DB ID for the handle's item type; the inverse of the getType lookup used when
	 * saving.
	 */
	public static int getContextType(IAuditableHandle readContextHandle) throws InternalRepositoryException {
		return ItemTypesToDBIDs.INSTANCE.getDBID(readContextHandle.getItemType());
	}

	/**
	 * Only items that currently resolve to a read context are touched, because fetchPermissions
	 * leaves the rest out of its reports. Each removed item's cache entry is replaced with
	 * PUBLIC_PERMISSIONS in the transaction, so the cache keeps answering for it without another
	 * row read.
	 */
	private void deletePermissions(ScmTransactionContext rtc, UUID componentId, UUID[] itemIds) throws TeamRepositoryException {
		RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)rtc.getMediator();
		Connection conn = mediator.getTxConnection();	
		ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class).getCurrentTransactionStatus();
		ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> cache = getVersionablePermissionsCache(rtc);
		IVersionablePermissionsReport[] records = fetchPermissions(cache, createQueryContext(conn), txnStatus, componentId, itemIds);
		for (int i = 0; i < records.length; i++) {
			for (Object o : records[i].getItemsIds()) {
				UUID uuid = (UUID) o;
				this.helper.deletePermissions(conn, uuid, componentId);
				cache.replaceInTxn(new ComponentVersionablePair(componentId, uuid), ComponentVersionableToPermissionsContextPolicy.PUBLIC_PERMISSIONS, txnStatus);
			}
		}
	}

	@Override
	public boolean[] validateForRead(ScmTransactionContext rtc, IComponentHandle component, IVersionableHandle[] versionables) throws TeamRepositoryException {
		if (!hasVersionablePermissionsEnabled(rtc, component)) {
			return ReadAccessUtils.createTrueArray(versionables.length);
		}

		ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class).getCurrentTransactionStatus();
		return validateForRead(rtc.getScmMediator(), 
							   rtc.getServiceCalled().getService(IContextManagerService.class), 
						       getVersionablePermissionsCache(rtc),
						       txnStatus, 
						       component, 
						       versionables);
	}

	/**
	 * Looks up the metadata provider for the scm package and returns its component-versionable
	 * cache; the provider is cast to ScmVerticalMetadataProvider2.
	 */
	private ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> getVersionablePermissionsCache(ScmTransactionContext rtc)
			throws TeamRepositoryException {
		ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2)rtc.service(IComponentMetadataProviderManagerService.class).getProviderForPackage("com.ibm.team.scm");
		return scmProvider.getComponentVersionableToPermissionsContextCache();
	}

	@Override
	public boolean[] validateForRead(ServerItemProvider itemProvider, IComponentHandle component, IVersionableHandle[] versionables) throws TeamRepositoryException {
		ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2)itemProvider.getService(IComponentMetadataProviderManagerService.class).getProviderForPackage("com.ibm.team.scm");
		ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> cache = scmProvider.getComponentVersionableToPermissionsContextCache();
		ITransactionStatus txnStatus = itemProvider.getService(IInternalTransactionService.class).getCurrentTransactionStatus();
		return validateForRead(itemProvider.getScmMediator(), 
				               itemProvider.getService(IContextManagerService.class), 
				               cache,
				               txnStatus,
				               component, 
				               versionables);
	}

	/**
	 * An empty input returns an empty array before any service or database access. When the
	 * context manager reports read permission disabled, every item is readable. Otherwise each
	 * result follows its item's read context, with no context meaning readable.
	 */
	private boolean[] validateForRead(IScmDataMediator scmMediator,
			                          IContextManagerService contextMgr,
			                          ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> cache,
			                          ITransactionStatus txnStatus,   
			                          IComponentHandle component, 
			                          IVersionableHandle[] versionables) 
					throws TeamRepositoryException {
		if (versionables.length == 0) {
			return new boolean[0];
		}

		if(!contextMgr.isReadPermissionEnabled()) {
			return ReadAccessUtils.createTrueArray(versionables.length);
		}

		RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)scmMediator.mediator();
		Connection conn = mediator.getTxConnection();

		IVersionablePermissionsReport[] records = fetchPermissions(cache, createQueryContext(conn), txnStatus, component, versionables);

		Map<UUID, IPermissionContextProvider> itemToContextMap = buildItem2ContextMap(records);

		boolean[] result = new boolean[versionables.length];
		for (int i = 0; i < versionables.length; i++) {
			result[i] = isReadableByCurrentUser(contextMgr, itemToContextMap.get(versionables[i].getItemId()));
		}

		return result;
	}

	/**
	 * Bundles the transaction's connection with the helper so that cache misses load rows on this
	 * transaction's connection.
	 */
	private VersionablePermissionsCacheContext createQueryContext(Connection conn) {
		return new VersionablePermissionsCacheContext(conn, helper);
	}

	@Override
	public boolean isReadableByCurrentUser(IContextManagerService contextMgr, IPermissionContextProvider context) throws TeamRepositoryException {
		if (context == null) {
			// In case of no permissions, default to being true
			return true;
		}

		return contextMgr.isUserInContext(context.getReadContext().getItemId());
	}

	@Override
	public boolean[] validateForWrite(ScmTransactionContext rtc, IComponentHandle component, IVersionableHandle[] versionables) throws TeamRepositoryException {
		// Same algorithm as validateForRead().
		return validateForRead(rtc, component, versionables);
	}

	/**
	 * Index i of the result holds the item ID of versionables[i].
	 */
	private UUID[] asItemIds(IVersionableHandle[] versionables) {
		UUID[] params = new UUID[versionables.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = versionables[i].getItemId();
		}
		return params;
	}

	@Override
	public IVersionablePermissionsReport[] getPermissions(ScmTransactionContext rtc,
			                                              UUID componentId, 
			                                              UUID[] itemIds, 
			                                              boolean includeReportofInaccessible) throws TeamRepositoryException {
		
		if (!hasVersionablePermissionsEnabled(rtc, componentId)) {
			return new IVersionablePermissionsReport[0];
		}

		IScmDataMediator scmMediator = rtc.getScmMediator();
		RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator)scmMediator.mediator();
		Connection conn = mediator.getTxConnection();	

		ITransactionStatus txnStatus = rtc.service(IInternalTransactionService.class).getCurrentTransactionStatus();

		IVersionablePermissionsReport[] reports = fetchPermissions(getVersionablePermissionsCache(rtc), createQueryContext(conn), txnStatus, componentId, itemIds);

		if (includeReportofInaccessible) {
			IContextManagerService contextMgr = rtc.service(IContextManagerService.class);
			List<IVersionablePermissionsReport> result = new ArrayList<IVersionablePermissionsReport>();
			final Set<UUID> hiddenItems = new HashSet<UUID>();
			for (IVersionablePermissionsReport report : reports) {
				if (isReadableByCurrentUser(contextMgr, report.getContext())) {
					result.add(report);
				} else {
					hiddenItems.addAll(report.getItemsIds());

				}
			}
			if (!hiddenItems.isEmpty()) {
				result.add(IVersionablePermissionsReport.FACTORY.createReportOfInaccessible(hiddenItems));
				return result.toArray(new IVersionablePermissionsReport[result.size()]);
			} else {
				return reports;
			}
		} else {
			return reports;
		}
	}

	/**
	 * The cache returns one future per key in key order, so futures.get(i) belongs to itemIds[i].
	 * Items are grouped by their read context's item ID: items 1 and 2 in team area T and item 3
	 * in contributor C give two reports. The order of the reports follows HashMap iteration and is
	 * unspecified.
	 */
	private IVersionablePermissionsReport[] fetchPermissions(ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> cache,
			                                                 VersionablePermissionsCacheContext queryContext,
			                                                 ITransactionStatus txnStatus,
			                                                 UUID componentId, 
			                                                 UUID[] itemIds) 
					 throws TeamRepositoryException {
		Map<UUID, IVersionablePermissionsReport> results = new HashMap<UUID, IVersionablePermissionsReport>();
		List<Future<IPermissionContextProvider>> futures = cache.get(asComponentVersionablePairs(componentId, itemIds), queryContext, txnStatus);
		
		for (int i = 0; i < itemIds.length; i++) {
			UUID itemId = itemIds[i];
			Future<IPermissionContextProvider> future = futures.get(i);
			IPermissionContextProvider pcp = getValue(future);
			// Items whose provider has no read context go into no report, and callers then treat
			// them as unrestricted.
			IAuditableHandle readContext = pcp.getReadContext();
			if (readContext != null) {
				IVersionablePermissionsReport report = results.get(readContext.getItemId());
				if (report == null) {
					report = IVersionablePermissionsReport.FACTORY.create(pcp);
					results.put(readContext.getItemId(), report);
				}
				report.getItemsIds().add(itemId);
			}
		}

		return results.values().toArray(new IVersionablePermissionsReport[results.size()]);
	}

	/**
	 * Waits for the cached value. An interrupt is wrapped in InternalRepositoryException, logged
	 * and thrown. An ExecutionException is unwrapped so that a TeamRepositoryException,
	 * RuntimeException or Error from the loader propagates unchanged, while any other checked
	 * cause is wrapped in UndeclaredThrowableException.
	 */
	private IPermissionContextProvider getValue(Future<IPermissionContextProvider> future) throws InternalRepositoryException, TeamRepositoryException, Error {
		try {
			return future.get();
		} catch (InterruptedException e) {
			InternalRepositoryException ire = new InternalRepositoryException(e);
			VersionablePermissionsHelper.logger.error(LogMessageUtil.getIREMessage(), ire);
			throw ire;
		} catch (ExecutionException e) {
			try {
				throw e.getCause();
			} catch (TeamRepositoryException ex) {
				throw ex;
			} catch (RuntimeException ex) {
				throw ex;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable ex) {
				throw new UndeclaredThrowableException(ex);
			}
		}
	}
	
	/**
	 * One key per item in input order, duplicates included, which keeps the futures aligned with
	 * the item array.
	 */
	private List<ComponentVersionablePair> asComponentVersionablePairs(UUID componentId, UUID[] itemIds) {
		List<ComponentVersionablePair> keys = new ArrayList<ComponentVersionablePair>();
		for (UUID uuid : itemIds) {
			keys.add(new ComponentVersionablePair(componentId, uuid));
		}
		return keys;
	}

	/**
	 * Converts the handles to item IDs in order and delegates to the ID-based fetch.
	 */
	private IVersionablePermissionsReport[] fetchPermissions(ITransactionalCache<ComponentVersionablePair, IPermissionContextProvider, VersionablePermissionsCacheContext> cache,
			                                                 VersionablePermissionsCacheContext queryContext, 
			                                                 ITransactionStatus txnStatus,
			                                                 IComponentHandle componentHandle,
			                                                 IVersionableHandle[] versionables) 
					throws TeamRepositoryException {

		UUID[] params = new UUID[versionables.length];
		Map<UUID, IVersionableHandle> handles = new HashMap<UUID, IVersionableHandle>();
		for (int i = 0; i < params.length; i++) {
			params[i] = versionables[i].getItemId();
			handles.put(versionables[i].getItemId(), versionables[i]);
		}

		return fetchPermissions(cache, queryContext, txnStatus, componentHandle.getItemId(), params);
	}

	/**
	 * Enabled only when the property is a String that Boolean.parseBoolean accepts, which ignores
	 * case: "TRUE" enables it, while "yes", a missing value or a non-string value does not.
	 */
	public static boolean hasVersionablePermissionsEnabled(ComponentOwner ownerRecord) {
		
		Object object = ownerRecord.getProperties().get(PERMISSIONS_ENABLED_KEY);
		if (!(object instanceof String)) {
			return false;
		}
		String value = (String)object;
		return Boolean.parseBoolean(value);
		
	}

	/**
	 * Fetches the latest component and, through ComponentUtils.findOwner, its latest owner record
	 * on every call, then reads the enabled property.
	 */
	private boolean hasVersionablePermissionsEnabled(ScmTransactionContext rtc, IComponentHandle componentHandle) throws TeamRepositoryException {
		Component component = rtc.fetchLatest(componentHandle);
		ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
		ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest(ownerRecordHandle);
		return hasVersionablePermissionsEnabled(ownerRecord);
	}

	/**
	 * Wraps the bare ID in a component handle so the owner lookup can fetch it.
	 */
	private boolean hasVersionablePermissionsEnabled(ScmTransactionContext rtc, UUID componentId) throws TeamRepositoryException {
		return hasVersionablePermissionsEnabled(rtc, (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null));
	}
	
}
