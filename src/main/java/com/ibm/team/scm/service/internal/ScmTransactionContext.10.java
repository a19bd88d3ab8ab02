package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryMediator;
import com.ibm.team.scm.service.internal.db.metadata.patch.CurrentPatchHelper;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * 
 * <code>ScmTransactionContext</code> manages the state of a given transaction from the perspective of the SCM 
 * Service. It provides the following features:
 * 
 * <li>{@link #validateWriteAccess(IComponentHandle, IVersionableHandle[])} validates that the contributor has 
 * write access on all of the supplied versionables. 
 * <li>{@link #getHistoryGraphNodeIterator(String)} lazy iterator over nodes from the history graph starting at supplied hash.
 * <li>{@link #validateReadAccess(IComponentHandle, IVersionableHandle[])} validates that the contributor has read
 * access on the supplied versionables. 
 * 
 */
public class ScmTransactionContext extends RepositoryTransactionContext {
	
	/**
	 * This builds the logger name "scm_trace." followed by the class name and ".fetch", so tracing
	 * can be turned on for fetches from this class alone.
	 */
	private static final String TRACING_FETCH = new StringBuilder("scm_trace.")
			.append(ScmTransactionContext.class.getName()).append(".fetch").toString();
	
	private int tracingThreshold = -1;
	private int fetchCount = 0;
	private final IAbstractScmService serviceCalled;

	/**
	 * Find the most recent changesets affecting the versionableHandles
	 * 
	 * @param hgnHash
	 *            the hash to start with
	 * @param itemHandles
	 *            the items to find
	 * @param followLinks
	 * @return an iterator over the entries containing HistoryGraphNode and
	 *         ChangeSet pairs 
     * @param trimChanges true if changes to item handles not among itemHandles need to be trimmed
	 * @throws InternalRepositoryException
	 */
	public Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode, ChangeSet>> getChangeSetsAffectingVersionableItemsIterator(
			String hgnHash, IVersionableHandle[] itemHandles, boolean followLinks, boolean trimChanges)
			throws InternalRepositoryException {
		try {
			return new RecentChangeSetsAffectingIterator(hgnHash, itemHandles, followLinks, trimChanges);
		} catch (TeamRepositoryException e) {
			// The iterator's constructor can throw a checked TeamRepositoryException, but this
			// method declares only InternalRepositoryException, so the exception is wrapped.
			throw new InternalRepositoryException(e);
		}
	}

	/**
	 * Calculates the latest states for a given changeset. Items already present in the
	 * result are left unchanged; a deleted item gets a handle without a state.
	 * @param cs the change set.
	 * @param result the map of the latest states stored by versionable ID.
	 */
	private void calculateLatestStates(ChangeSet cs, Map<UUID, IVersionableHandle> result) {
    	for (IChange change : cs.changes()) {
            UUID id = change.item().getItemId();
            // The first change that mentions an item wins, and later change sets never overwrite
            // it, so the order of the calls decides which state is kept.
            if (!result.containsKey(id)) {
                IVersionableHandle handle = change.afterState();
                if (handle == null) {
                    // A deleted item has no after state, so it is recorded as a handle of the same
                    // type with a null state id. Its presence in the map still blocks later change
                    // sets from supplying a state.
                    result.put(id,(IVersionableHandle) change.item().getItemType().createItemHandle(id,null));
                } else if (handle != null) {
                    result.put(id, handle);
                }
            }
        }   
    }

    /**
     * Performs fetch latest; remote items are fetched from their remote source.
     * @param handles Handles to fetch.
     * @return List with result each handle result is at the same index as the handle was passed in.
     */
    @Override
    public <T extends Item> List<T> fetchLatest(List<? extends IItemHandle> handles) throws TeamRepositoryException {
        return doFetchLatest(handles, false);
    }
    
    public <T extends Item> List<T> fetchLatestSkipNotFound(List<? extends IItemHandle> handles)
            throws TeamRepositoryException {
        return doFetchLatest(handles, true);
    }

    public <T extends Item> List<T> fetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied)
            throws TeamRepositoryException {
        return doFetchLatest(handles, skipNotFound, skipPermissionDenied);
    }
    
    private <T extends Item> List<T> doFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound) throws TeamRepositoryException {
        return doFetchLatest(handles, skipNotFound, false);
    }
            
    @SuppressWarnings("unchecked")
    private <T extends Item> List<T> doFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied)
            throws TeamRepositoryException {
        // Capacity of size/0.75 keeps the map under the default load factor, so it never rehashes
        // while being filled; for example 30 handles give 40.
        Map<UUID, Item> remoted = new HashMap<UUID, Item>((int) (handles.size() / 0.75));
        List<IItemHandle> toFetch = new ArrayList<IItemHandle>(handles.size());
        for (IItemHandle h : handles) {
            if (isRemote(h)) {
                IItem latest = getRemoteItem(h);
                remoted.put(h.getItemId(), (Item) latest);
            } else {
                toFetch.add(h);
            }
        }
        Map<UUID, Item> fromSuper = new HashMap<UUID, Item>();
        List<Item> fetchLatest = null;
        try {
            fetchLatest = super.fetchLatest(toFetch);
        } catch (ItemNotFoundException inf) {
            // The exception is rethrown as a new one that keeps the message and wraps the original
            // as its cause.
            if (!skipNotFound)
                throw new ItemNotFoundException(inf.getMessage(), inf);
            // The bulk fetch fails as a whole, so when skipping is allowed it is retried one
            // handle at a time. That way only the missing items become null and the rest are still
            // returned.
            fetchLatest = singleFetchLatest(toFetch, skipNotFound, skipPermissionDenied);
        } catch (PermissionDeniedException pde) { 
            if (!skipPermissionDenied)
                throw new PermissionDeniedException(pde.getMessage(), pde);
            fetchLatest = singleFetchLatest(toFetch, skipNotFound, skipPermissionDenied);
        }
        // This relies on the bulk fetch and the one-by-one fallback both returning exactly one
        // entry per handle in toFetch, in the same order.
        for (int i = 0; i < fetchLatest.size(); i++) {
            IItemHandle f = toFetch.get(i);
            Item item = fetchLatest.get(i);
            fromSuper.put(f.getItemId(), item);
        }
        List<T> result = new ArrayList<T>(handles.size());
        // The result is rebuilt in the caller's order by item id, so each entry stays at the index
        // of its handle even though remote and local items were fetched separately. A handle
        // repeated in the list gets the same item at both indexes.
        for (IItemHandle handle : handles) {
            UUID itemId = handle.getItemId();
            if (remoted.containsKey(itemId)) {
                result.add((T) remoted.get(itemId));
            } else {
                result.add((T) fromSuper.get(itemId));
            }
        }
        checkTracingThreshold(result.size());
        return result;
    }
    
    /**
     * Fetches the items one by one, so that a not found or permission denied item only
     * yields a <code>null</code> entry when skipping is requested.
     * @param handles The handles
     * @return the Items pertaining to each handle.
     */
    private List<Item> singleFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied) throws TeamRepositoryException {
        List<Item> result = new ArrayList<Item>(handles.size());
        for (IItemHandle h : handles) {
            try {
                result.add(super.fetchLatest(h));
            } catch (ItemNotFoundException inf) { 
                if (!skipNotFound)
                    throw new ItemNotFoundException(inf.getMessage(), inf);
                result.add(null);
            } catch (PermissionDeniedException pde) {
                if (!skipPermissionDenied)
                    throw new PermissionDeniedException(pde.getMessage(), pde);            
                result.add(null);
            }            
        }
        return result;
    }

    @Override
    protected Item fetchCurrent(IItemHandle handle, boolean allowDeleted) throws TeamRepositoryException {
        Item result = super.fetchCurrent(handle, allowDeleted);
        // Single fetches count as 1 towards the tracing threshold.
        checkTracingThreshold(1);
        return result;
    }
    
    private void checkTracingThreshold(int increment) {
        // Counting only happens when the threshold is above -1; the default of -1 turns the
        // tracing off. fetchCount keeps growing for the whole life of this context.
        if (this.tracingThreshold > -1) {
            this.fetchCount += increment;
            if (this.fetchCount > tracingThreshold) {
                Log log = LogFactory.getLog(TRACING_FETCH);
                if (log.isTraceEnabled()) {
                    String userId = TeamServiceContext.getCurrent().getUserid();
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(NLS.bind(Messages
                            .getString("ScmTransactionContext.2"), new Object[] { userId, //$NON-NLS-1$
                                    String.valueOf(tracingThreshold), serviceCalled.getClass().getName() }));
                    // The full stack of the current thread is appended so the trace shows which
                    // caller caused the fetches.
                    StackTraceElement elements[] = Thread.currentThread().getStackTrace();
                    for (int i = 0; i < elements.length; i++) {
                        buffer.append('\n');
                        buffer.append(elements[i].toString());
                    }
                    log.trace(buffer);
                }
                // The threshold doubles each time it is crossed, even when trace logging is off,
                // so tracing fires at growing counts. With a threshold of 100, fetches of 60 and
                // then 50 reach 110 and trace, the threshold becomes 200, and the next trace waits
                // until the count passes 200. A threshold of 0 stays 0, so every later fetch
                // traces.
                this.tracingThreshold *= 2;
            }
        }
    }

    /**
	 * Returns the SCM record of the given contributor.
	 * @param contributor
	 * @return
	 * @throws IllegalStateException
	 */
    public ContributorSCMRecordHandle
            getContributorSCMRecord(IContributorHandle contributor) {
        return getContributorRecord(contributor.getItemId());
    }

	/**
	 * Validate that the current contributor has write access to all supplied
	 * versionables or throw a permission denied exception
	 * 
	 * @param component
	 * @param versionables
	 * @throws TeamRepositoryException
	 */
	public void validateWriteAccess(IComponentHandle component,
			IVersionableHandle[] versionables) throws TeamRepositoryException {
		// No validation needed for no items
		if (versionables.length == 0) {
			return;
		}
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider
				.createFor(this);
		boolean[] result = vpp.validateForWrite(this, component, versionables);
        List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>(); 
		// The provider's results are index-aligned with versionables, so result[i] refers to
		// versionables[i].
		for (int i = 0; i < result.length; i++) {
			if (!result[i]) {
                hidden.add(versionables[i]);
			}
		}
		if (!hidden.isEmpty()) {
		    // Pre-4.0 clients get a plain permission exception. Newer clients get one that carries
		    // the component and the versionables that were refused.
		    if (CompatibilityUtil.isPre40xClient()) {
                throw new PermissionDeniedException(NLS.bind(Messages
                        .getString("ScmTransactionContext.versionabelWritePermissions"), //$NON-NLS-1$
                        getLoggedInContributor().getName()));
		    } else {
		        throw VersionablePermissionDeniedException.exceptionFor(
		                NLS.bind(Messages
		                        .getString("ScmTransactionContext.versionabelWritePermissions"), //$NON-NLS-1$
		                        getLoggedInContributor().getName()),
		                repositoryItemService().getRepositoryRoot().getItemId(), null , component, hidden, false
		                );
		    }
		}
	}

	/**
	 * Return the history graph node hash of the configuration.
	 * @param configHandle
	 * @throws TeamRepositoryException
	 */
	public String getGraphNodeHashOrComponentEntryId(ConfigurationHandle configHandle) throws TeamRepositoryException {
		// A fully loaded Configuration may already carry its node hash, which avoids a proxy
		// lookup. A handle, or a Configuration whose hash is null, falls back to the proxy.
		if (configHandle instanceof Configuration) {
			Configuration c = (Configuration) configHandle;
			String historyGraphNode = c.getHistoryGraphNode();
			if (historyGraphNode != null)
				return historyGraphNode;
		}
		ConfigurationProxy cp = lookupConfigurationProxy(configHandle);
		return cp.getHistoryNodeHash();
	}

	/**
	 * Returns for each supplied versionable whether the current contributor may read it.
	 * 
	 * @param component
	 * @param versionables
	 * @return read access per versionable, at the same index
	 * @throws TeamRepositoryException
	 */
	public boolean[] validateReadAccess(IComponentHandle component,
			IVersionableHandle[] versionables) throws TeamRepositoryException {
		// No validation needed for no items
		if (versionables.length == 0) {
			return new boolean[0];
		}
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider
				.createFor(this);
		return vpp.validateForRead(this, component, versionables);
	}

	/**
	 * Collects the change set handles of the nodes from the given node back to the
	 * first node without an active change set.
	 * 
	 * @param historyGraphNode the hash to start with
	 * @return the active change set handles
	 * @throws TeamRepositoryException
	 */
	public List<IChangeSetHandle> activeChangeSetHandles(String historyGraphNode) throws TeamRepositoryException {
		List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>();
		Merger.ScmIterator<HistoryGraphNode> iterator = getHistoryGraphNodeIterator(historyGraphNode);
		// The finally block closes the iterator on the early return and on exceptions as well.
		try {
			// Nodes are requested in pages of 5.
			while (iterator.hasNext(5)) {
				HistoryGraphNode node = iterator.next(5);
				// Collection stops at the first node without an active change set, so only the
				// unbroken run starting from the given node is returned.
				if (!node.containsActiveChangeSet()) {
					return handles;
				}
				handles.add(node.getChangeSetHandle());
			}
			return handles;
		} finally {
			iterator.close();
		}
	}

    /**
     * Find the ConfigurationHandle of the component entry of the component
     * in the workspace
     * 
     * @param ws
     * @param comp
     * @return the configuration
     * @throws TeamRepositoryException
     */
    public ConfigurationHandle getConfigForComponentEntry(IWorkspaceHandle ws, IComponentHandle comp) throws TeamRepositoryException {
    	ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(ws, comp, this);
    	return getConfigForComponentEntry(entry);
    }

    /**
     * Translate from ComponentEntry to its ConfigurationHandle
     * 
     * @param entry
     * @return the configuration for the particular component entry
     * @throws TeamRepositoryException 
     */
    public ConfigurationHandle getConfigForComponentEntry(ComponentEntry entry) throws TeamRepositoryException {
    	if (entry == null) {
			throw new IllegalArgumentException();
		}
		// A time dependency is recorded only for local entries; remote entries skip it.
		if (!isRemote(entry)) {
			addConfigurationTimeDependency(entry);
	    }
		// The entry's own item id, as a string, is used as the history graph node key.
		return getConfigForHistoryGraphNode(entry.getItemId().getUuidValue());
	}
    
	public Merger.ScmIterator<HistoricEntry> getHistoricEntryIterator(IWorkspaceHandle workspace,
			IComponentHandle component) throws TeamRepositoryException {
		if (workspace == null || component == null) {
			throw new IllegalArgumentException();
		}
		// Historic entries are paged 2048 at a time.
		return new HistoricEntryIterator(workspace.getItemId(), component.getItemId(), 2048);
	}


	/**
	 * Asserts that write access to versionables is not blocked by server side
	 * flag. Can be overwritten.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void assertWritesAllowed() throws TeamRepositoryException {
		IAbstractScmService called = getServiceCalled();
		IReadOnlyModeService service = called.getService(IReadOnlyModeService.class);
		// Without a read-only mode service, writes are always allowed.
		if (service != null)
			service.assertNotReadOnlyMode();
	}
    
    /**
     * Retrieves historic entries grouped by history graph node hash.
     * 
     * @param historyGraphNodeHashes available history graph node hashes
     * @param workspaceComponent 
     * @param kinds allowed operation kinds
     * @return
     * @throws TeamRepositoryException
     */
    public Map<String, SortedSet<HistoricEntry>> fetchHistoricEntries(List<String> historyGraphNodeHashes, WorkspaceComponentPair workspaceComponent, List<HistoricEntry.OperationKind> kinds) throws TeamRepositoryException {
        Map<String, SortedSet<HistoricEntry>> result = getScmMediator().fetchHistoricEntries(historyGraphNodeHashes, workspaceComponent, kinds);
        // Add workspace CE if OK
        IComponentHandle component = workspaceComponent.getComponent();
        IWorkspaceHandle workspace = workspaceComponent.getWorkspace();
        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, this);
        // If the workspace has no entry for this component, only the stored historic entries are
        // returned.
        if (ce==null)
            return result;
        HistoricEntry.OperationKind lastOperation = HistoricEntry.toKind(ce.getLastOperation());
        boolean applicable = kinds.contains(lastOperation);
        // The current component entry is added only if its operation kind was requested, its node
        // is among the requested hashes, and it belongs to the same workspace and component.
        applicable &= historyGraphNodeHashes.contains(ce.getHistoryGraphNode());
        applicable &= workspace.sameItemId(ce.getWorkspace());
        applicable &= component.sameItemId(ce.getComponent());
        if (applicable) {
            HistoricEntry historicEntry = new HistoricEntry(workspace.getItemId(), component.getItemId(), ce.getHistoryGraphNode(), ce.getHistoricEntryIndex(), ce.getDeliveredBy().getItemId(), ce.getDeliveryDate().getTime(), ce.getBasis().getItemId(), ce.getIndex(), lastOperation);
            SortedSet<HistoricEntry> historicEntries = result.get(ce.getHistoryGraphNode());
            if (historicEntries==null) {
                // New sets use the same comparator as the mediator's sets. An entry that compares
                // equal to one already present is not added a second time.
                historicEntries = new TreeSet<HistoricEntry>(HistoricEntryMediator.HISTORY_ENTRY_COMPARATOR);
                result.put(ce.getHistoryGraphNode(), historicEntries);
            }
            historicEntries.add(historicEntry);
        }
        return result;
    }
    
    /**
     * Iterate the historic basis entries of the given component entry. 
     * 
     * @param entry 
     * @return historic basis entries
     * @throws TeamRepositoryException
     */
    public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisIterator(ComponentEntry entry) throws TeamRepositoryException {
        if (entry == null) {
            throw new IllegalArgumentException();
        }
        return new HistoricBasisIterator(this, entry);
    }

    /**
     * Fetch most recent operations on given components that have the nodes as their latest basis.
     * 
     * @param nodes component entries must be attached to these nodes 
     * @param componentEntries all component entries must refer to the same component
     * @return historic entries
     * @throws TeamRepositoryException
     */
    public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNodes(Set<String> nodes,ComponentEntryHandle[] componentEntries) throws TeamRepositoryException {
        if (componentEntries == null || componentEntries.length == 0 || nodes == null || nodes.size() == 0) {
            throw new IllegalArgumentException();
        }
        // The fetch is made without skipping, so a component entry that is missing or unreadable
        // throws rather than leaving a null in the list.
        List<ComponentEntry> entries = fetchLatest(Arrays.asList(componentEntries));
        final List<HistoricBasisEntry> localEntryList = new ArrayList<HistoricBasisEntry>(componentEntries.length);
        final UUID[]  workspaceIds = new UUID[componentEntries.length];
        final UUID componentId = entries.get(0).getComponent().getItemId();
        int idx = 0;
        for (ComponentEntry entry : entries) {
            // Every entry must share the component of the first entry, or the call is rejected.
            // The non-empty check above guarantees that get(0) exists.
            if (!componentId.equals(entry.getComponent().getItemId())) {
                throw new IllegalArgumentException();
            }
            workspaceIds[idx++] = entry.getWorkspace().getItemId();
            // Add if basis is found in the nodes and it is really the latest basis
            if (HistoricEntry.isBasisOperation(entry.getLastOperation())) {
                Baseline baseline = fetchLatest(entry.getBasis());
                if (nodes.contains(baseline.getHistoryGraphNode())) {
                    HistoryGraphNode basisNode = fetchHistoryGraphNode(baseline.getHistoryGraphNode());
                    localEntryList.add(new HistoricBasisEntry(entry.getWorkspace().getItemId(), entry.getComponent().getItemId(), entry.getHistoryGraphNode(), entry.getHistoricEntryIndex(), entry.getDeliveredBy().getItemId(), entry.getDeliveryDate().getTime(), entry.getBasis().getItemId(), entry.getIndex(), baseline.getHistoryGraphNode(), basisNode.getRank(), HistoricEntry.toKind(entry.getLastOperation())));
                }
            }
        }
        return new Merger.ScmIterator<HistoricBasisEntry>() {

            private Iterator<HistoricBasisEntry> localEntries = localEntryList.iterator();
            private Merger.ScmIterator<HistoricBasisEntry> dbEntries = null;
            
            @Override
            public boolean hasNext(int desiredMax) throws TeamRepositoryException {
                // Local entries are served first. When they run out, localEntries is set to null
                // and the database query is started once. After that, every call goes to
                // dbEntries.
                if (localEntries != null) {
                    if (localEntries.hasNext())
                        return true;
                    localEntries = null;
                    dbEntries = getScmMediator().getHistoricEntriesWithBasisHash(workspaceIds, componentId, nodes, IScmDataMediator.Direction.DESCENDING);
                }
                return dbEntries.hasNext(desiredMax);
            }

            @Override
            public HistoricBasisEntry next(int desiredMax) throws TeamRepositoryException {
                if (!hasNext(desiredMax))
                    throw new NoSuchElementException();
                return localEntries!=null?localEntries.next():dbEntries.next(desiredMax);
            }

            @Override
            public void close() throws TeamRepositoryException {
                // dbEntries is only created once the local entries are exhausted, so a caller that
                // stops early never opens a database iterator.
                if (dbEntries != null)
                    dbEntries.close();
            }

        };
    }

    /**
     * Keyed by workspace id, then by component id. Entries are never evicted, so the cache lasts
     * as long as this context.
     */
    private final Map<UUID, Map<UUID, ICurrentPatch>> currentPortsMap = new HashMap<UUID, Map<UUID, ICurrentPatch>>();

    public ICurrentPatch fetchCurrentPort(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
        Map<UUID, ICurrentPatch> map = currentPortsMap.get(workspace.getItemId());
        // The check uses containsKey rather than a null test, because a null result (no current
        // port) is also cached. Without it, that case would be fetched again on every call.
        if (map != null && map.containsKey(component.getItemId()))
            return map.get(component.getItemId());
        ICurrentPatch cp = new CurrentPatchHelper(this).fetchCurrentPort(workspace, component);
        cacheCurrentPort(workspace, component, cp);
        return cp;
    }

    public void cacheCurrentPort(IWorkspaceHandle workspace, IComponentHandle component, ICurrentPatch currentPort) {
        Map<UUID, ICurrentPatch> map = currentPortsMap.get(workspace.getItemId());
        if (map==null) {
            map = new HashMap<UUID, ICurrentPatch>();
            currentPortsMap.put(workspace.getItemId(), map);
        }
        map.put(component.getItemId(), currentPort);
    }
    
    public void ensureNoCurrentPorts(IWorkspaceHandle workspace, List<IComponentHandle> components) throws TeamRepositoryException {
        if (hasCurrentPorts(workspace, components))
            throw new PatchInProgressException(NLS.bind(Messages.getString("ScmTransactionContext.5"), fetchLatest(workspace).getName()));
    }
    
    /**
     * This always asks CurrentPatchHelper and does not consult currentPortsMap.
     */
    public boolean hasCurrentPorts(IWorkspaceHandle workspace, List<IComponentHandle> components) throws TeamRepositoryException {
        CurrentPatchHelper helper = new CurrentPatchHelper(this);
        return helper.hasCurrentPort(workspace, components);
    }
}
