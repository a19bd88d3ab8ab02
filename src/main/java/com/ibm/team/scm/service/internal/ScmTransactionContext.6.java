package com.ibm.team.scm.service.internal;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmTransactionContext extends RepositoryTransactionContext {

    private final Set<String> lockedItems = new HashSet<String>();
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
    private final IAbstractScmService serviceCalled;
    private final Map<UUID, ILink> newLinksToBeSaved = new HashMap<UUID, ILink>();
    private final Map<UUID, ILink> linksToBeRemoved = new HashMap<UUID, ILink>();
    private final Map<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> locksToReleaseInTxn = new HashMap<UUID, Map<UUID, Map<UUID, IVersionableHandle>>>();
    private final Map<UUID, HistoricEntry> historicEntriesToSave = new HashMap<UUID, HistoricEntry>();
    private final Map<UUID, HistoricEntry> deletedEntriesToSave = new HashMap<UUID, HistoricEntry>();
    private final List<HistoricEntry> historicBasisEntries = new ArrayList<HistoricEntry>();

    /**
     * Kept in step with newGraphNodesById. Both maps are written together.
     */
    private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
    private final Map<UUID, HistoryGraphNode> newGraphNodesById = new HashMap<UUID, HistoryGraphNode>();
    /**
     * Items in these maps may be read but never modified, and checkRemotes enforces this.
     */
    private final Map<UUID, ComponentEntry> remoteEntries = new HashMap<UUID, ComponentEntry>();
    private final Map<String, HistoryGraphNode> remoteGraphNodes = new HashMap<String, HistoryGraphNode>();
    private final Map<UUID, ChangeHistory> remoteEras = new HashMap<UUID, ChangeHistory>();
    private final Map<UUID, Workspace> remoteWorkspaces = new HashMap<UUID, Workspace>();
    private final Map<UUID, ChangeSet> remoteChangeSets = new HashMap<UUID, ChangeSet>();
    private final Map<UUID, BaselineSet> remoteBaselineSets = new HashMap<UUID, BaselineSet>();
    /**
     * Starts at 0 and is incremented before use, so the first dummy identifier is "1".
     */
    private int fakeGraphNodesCounter;

    public IRepositoryItemService repositoryItemService() throws TeamRepositoryException {
        return serviceCalled.getRepositoryItemServiceForScm();
    }

    public IInternalScmItemService scmItemService() {
        return serviceCalled.getService(IInternalScmItemService.class);
    }

    /**
     * These three interfaces come from the OSGi registry. Registry failures are rethrown
     * unchecked. Any other interface is resolved through serviceCalled.
     */
    public <T> T service(Class<T> serviceInterface) {
        if (serviceInterface == IQueryService.class) {
            try {
                return (T) OsgiServicesManager.INSTANCE.getService(IQueryService.class, null);
            } catch (TeamServiceRegistryException e) {
                throw new RuntimeException(e);
            }
        }
        if (serviceInterface == IServerQueryService.class) {
            try {
                return (T) OsgiServicesManager.INSTANCE.getService(IServerQueryService.class, null);
            } catch (TeamServiceRegistryException e) {
                throw new RuntimeException(e);
            }
        }
        if (serviceInterface == IInternalScmService.class) {
            try {
                return (T) OsgiServicesManager.INSTANCE.getService(IInternalScmService.class, null);
            } catch (TeamServiceRegistryException e) {
                throw new RuntimeException(e);
            }
        }
        return serviceCalled.getService(serviceInterface);
    }

    public void registerLinkForSave(ILink link) {
        if (link == null) {
            throw new IllegalArgumentException();
        }
        // Keyed by link item id, so registering the same link again keeps only the latest
        // instance.
        newLinksToBeSaved.put(link.getItemId(), link);
    }

    public void registerLinksForDeletion(Collection<ILink> query) {
        if (query == null) {
            throw new IllegalArgumentException();
        }
        // A null element fails at getItemId. Only a null collection is rejected up front.
        for (ILink link : query) {
            linksToBeRemoved.put(link.getItemId(), link);
        }
    }

    public IAbstractScmService getServiceCalled() {
        return serviceCalled;
    }

    @Override
    public void delete(IItemHandle handle) {
        if (handle instanceof ConfigurationHandle) {
            delete((ConfigurationHandle) handle);
        } else {
            // Captured before super.delete so that it describes the item as it was before
            // deletion.
            boolean isNew = lookupNewItem(handle) != null;
            if (handle instanceof ComponentEntryHandle) {
                // create deletion entry...
                try {
                    ComponentEntry ce = (ComponentEntry) fetchLatest(handle);
                    // Only the first delete of a component entry in this context records a removal
                    // entry. If fetching the entry fails, the deletion still proceeds with no
                    // removal entry.
                    if (!deletedEntriesToSave.containsKey(handle.getItemId())) {
                        HistoricEntry e = new HistoricEntry(ce.getWorkspace().getItemId(), ce.getComponent().getItemId(), "_g7eGEJZ8EeKb2qEq7KiRlw                    ", ce.getHistoricEntryIndex(), getLoggedInContributorHandle().getItemId(), getTransactionTime().getTime(), null, ce.getIndex() + 1, HistoricEntry.OperationKind.REMOVE_COMPONENT);
                        deletedEntriesToSave.put(ce.getItemId(), e);
                    }
                } catch (TeamRepositoryException e) {
                    // can't do anything with this
                }
            }
            super.delete(handle);
            // Lock checks apply only to items that existed before this context. Items created and
            // then deleted here are not checked.
            if (!isNew) checkLocks(handle);
            addToModifiedDeletion(handle, itemsModifiedInContext, isNew);
        }
    }

    /**
     * A new item being deleted must already be recorded as modified under its type, or this
     * throws. A created-then-deleted item is dropped entirely, and so is its type map once empty.
     * A pre-existing item is marked deleted by a null value.
     */
    protected void addToModifiedDeletion(IItemHandle handle, Map<IItemType, Map<UUID, IItem>> modMap, boolean isNew) {
        Map<UUID, IItem> modified = modMap.get(handle.getItemType());
        if (modified == null) {
            if (isNew) {
                IllegalStateException ise = new IllegalStateException();
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
            modified = new HashMap<UUID, IItem>();
            modMap.put(handle.getItemType(), modified);
        }
        if (isNew) {
            // if this one was previously modified ignore it as it was a created
            // item that is now deleted ---
            modified.remove(handle.getItemId());
            if (modified.isEmpty()) {
                modMap.remove(handle.getItemType());
            }
        } else {
            modified.put(handle.getItemId(), null);
        }
    }

    protected void addToModified(IItem item, Map<IItemType, Map<UUID, IItem>> modMap) {
        Map<UUID, IItem> modified = modMap.get(item.getItemType());
        if (modified == null) {
            modified = new HashMap<UUID, IItem>();
            modMap.put(item.getItemType(), modified);
        }
        // Keyed by item id, so a later working copy of the same item replaces the earlier one.
        modified.put(item.getItemId(), item);
    }

    /**
     * Keyed by state id rather than item id, so several past states of one item can be kept side
     * by side.
     */
    protected void addToPastStates(IItem item, Map<IItemType, Map<UUID, IItem>> modMap) {
        // use state instead of itemId
        Map<UUID, IItem> modified = modMap.get(item.getItemType());
        if (modified == null) {
            modified = new HashMap<UUID, IItem>();
            modMap.put(item.getItemType(), modified);
        }
        modified.put(item.getStateId(), item);
    }

    @Override
    public Item getWorkingCopy(Item orig) throws TeamRepositoryException {
        if (orig instanceof Configuration) {
            throw new IllegalArgumentException("Should not be modifying a configuration inline");
        }
        if (orig instanceof ComponentEntry) {
            throw new IllegalArgumentException("Should not be modifying a component entry with this method");
        }
        return getWorkingCopyImpl(orig, null);
    }

    public ComponentEntry getWorkingCopy(ComponentEntry entry, HistoricEntry.OperationKind kind) throws TeamRepositoryException {
        return (ComponentEntry) getWorkingCopyImpl(entry, kind);
    }

    private Item getWorkingCopyImpl(Item orig, HistoricEntry.OperationKind operationKind) throws TeamRepositoryException {
        // Remote items are rejected before any working copy is made.
        checkRemotes(orig);
        Item result = super.getWorkingCopy(orig);
        if (!orig.isWorkingCopy()) {
            // scm items need to be locked or this is bad ---
            checkLocks(result);
            if (orig instanceof IWorkspace) {
                Workspace w = (Workspace) result;
                // time is only modified when the workspace is modified -
                w.setTime(getNextTime(w.getTime()));
            }
            if (orig instanceof ComponentEntry) {
                ComponentEntry ce = (ComponentEntry) result;
                // Only the first working copy of a component entry in this context records a
                // historic entry and bumps the index. Later copies in the same context leave both
                // alone.
                if (!historicEntriesToSave.containsKey(ce.getItemId())) {
                    // The snapshot is taken before the setters below run, so it holds the entry's
                    // state from before this change. Moving it after them would record the new
                    // state instead.
                    HistoricEntry e = HistoricEntry.createHistoricEntry(this, ce, HistoricEntry.toKind(ce.getLastOperation()));
                    historicEntriesToSave.put(ce.getItemId(), e);
                    ce.setHistoricEntryIndex(ce.getHistoricEntryIndex() + 1);
                    // operationKind must be non-null here. Component entries only reach this point
                    // through the two-argument getWorkingCopy, because the one-argument overload
                    // rejects them.
                    ce.setLastOperation(operationKind.ordinal());
                    ce.setDeliveredBy(getLoggedInContributorHandle());
                    ce.setDeliveryDate(getTransactionTime());
                }
            }
        }
        addToModified(result, itemsModifiedInContext);
        return result;
    }

    public void createHistoricBasisEntry(ComponentEntry ce, HistoricEntry.OperationKind operation) throws TeamRepositoryException {
        // Unlike the deduplicated entry made in getWorkingCopyImpl, every call adds a basis entry
        // and bumps the index again.
        if (!ce.isWorkingCopy()) {
            throw new IllegalArgumentException();
        }
        HistoricEntry e = HistoricEntry.createHistoricEntry(this, ce, operation);
        historicBasisEntries.add(e);
        ce.setHistoricEntryIndex(ce.getHistoricEntryIndex() + 1);
    }

    protected void checkRemotes(Item orig) {
        UUID itemId = orig.getItemId();
        if (remoteEntries.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote component entry");
        } else if (remoteEras.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote era");
        } else if (remoteWorkspaces.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote workspace");
        } else if (remoteChangeSets.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote active change set");
        } else if (remoteBaselineSets.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote baseline set");
        }
    }

    protected void checkRemotes(HistoryGraphNode orig) {
        String hash = orig.getHashIdentifier();
        if (remoteGraphNodes.containsKey(hash)) {
            throw new IllegalArgumentException("Should not be modifying a remote history graph node.");
        }
    }

    /**
     * A null node is never remote.
     */
    public boolean isRemote(HistoryGraphNode hgn) {
        if (hgn == null) {
            return false;
        }
        return remoteGraphNodes.containsKey(hgn.getHashIdentifier());
    }

    public boolean isRemote(IItemHandle h) {
        if (h == null) {
            return false;
        }
        UUID itemId = h.getItemId();
        if (remoteEntries.containsKey(itemId)) {
            return true;
        } else if (remoteEras.containsKey(itemId)) {
            return true;
        } else if (remoteWorkspaces.containsKey(itemId)) {
            return true;
        } else if (remoteChangeSets.containsKey(itemId)) {
            return true;
        } else if (remoteBaselineSets.containsKey(itemId)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns null when the hash is not remote, unlike the handle overload, which throws.
     */
    protected HistoryGraphNode getRemoteItem(String hashId) throws TeamRepositoryException {
        if (remoteGraphNodes.containsKey(hashId)) {
            return remoteGraphNodes.get(hashId);
        } else {
            return null;
        }
    }

    /**
     * An id that is in none of the remote maps is reported as a TeamRepositoryException.
     */
    protected IItem getRemoteItem(IItemHandle h) throws TeamRepositoryException {
        UUID itemId = h.getItemId();
        if (remoteEntries.containsKey(itemId)) {
            return remoteEntries.get(itemId);
        } else if (remoteEras.containsKey(itemId)) {
            return remoteEras.get(itemId);
        } else if (remoteWorkspaces.containsKey(itemId)) {
            return remoteWorkspaces.get(itemId);
        } else if (remoteChangeSets.containsKey(itemId)) {
            return remoteChangeSets.get(itemId);
        } else if (remoteBaselineSets.containsKey(itemId)) {
            return remoteBaselineSets.get(itemId);
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }

    @Override
    protected Item lookupRemoteItem(IItemHandle handle) {
        UUID itemId = handle.getItemId();
        if (remoteEntries.containsKey(itemId)) {
            return remoteEntries.get(itemId);
        } else if (remoteEras.containsKey(itemId)) {
            return remoteEras.get(itemId);
        } else if (remoteWorkspaces.containsKey(itemId)) {
            return remoteWorkspaces.get(itemId);
        } else if (remoteChangeSets.containsKey(itemId)) {
            return remoteChangeSets.get(itemId);
        } else if (remoteBaselineSets.containsKey(itemId)) {
            return remoteBaselineSets.get(itemId);
        }
        // Falls back to the superclass when the id is not held locally as remote.
        return super.lookupRemoteItem(handle);
    }

    /**
     * Adds one and skips zero, so the result is never 0. For example, -1 gives 1 rather than 0, 5
     * gives 6, and Long.MAX_VALUE wraps to Long.MIN_VALUE.
     */
    public static long getNextTime(long time) {
        time = time + 1;
        if (time == 0) {
            time = time + 1;
        }
        return time;
    }

    /**
     * Lock keys are UUID string values. Item types not listed here need no lock.
     */
    protected void checkLocks(IItemHandle item) {
        if (item instanceof ComponentEntryHandle) {
            if (!lockedItems.contains(item.getItemId().getUuidValue())) {
                IllegalStateException ise = new IllegalStateException("Trying to save component entry without holding a lock on it");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        } else if (item instanceof WorkspaceHandle) {
            if (!lockedItems.contains(item.getItemId().getUuidValue())) {
                IllegalStateException ise = new IllegalStateException("Trying to save workspace without holding a lock on it");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        } else if (item instanceof ContributorSCMRecordHandle) {
            if (!lockedItems.contains(item.getItemId().getUuidValue())) {
                IllegalStateException ise = new IllegalStateException("Trying to save contributor suspend record without holding a lock on it");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        } else if (item instanceof SuspendedHandle) {
            // A suspended record is guarded by the lock on the logged-in contributor's SCM record,
            // not by a lock on the record itself.
            ContributorSCMRecordHandle h = getContributorSCMRecordForAuthenticatedContributor();
            if (h == null) {
                IllegalStateException ise = new IllegalStateException("Trying to save suspended record without holding a lock on the contributor");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            } else if (!lockedItems.contains(h.getItemId().getUuidValue())) {
                IllegalStateException ise = new IllegalStateException("Trying to save suspended record without holding a lock on the contributor");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        } else if (item instanceof ChangeSetHandle) {
            if (!lockedItems.contains(item.getItemId().getUuidValue())) {
                // Only a full, inactive ChangeSet item skips the lock. A bare handle cannot show
                // whether it is active, so it must be locked.
                if (item instanceof ChangeSet && !((ChangeSet) item).isActive()) {
                    // baseline ch/set don't require locking -
                    return;
                }
                IllegalStateException ise = new IllegalStateException("Trying to save change set without holding a lock on it");
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
        }
    }

    public void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> components, Map<IWorkspaceHandle, Collection<IComponentHandle>> lockAllActiveChangesets, Collection<IChangeSetHandle> changeSets, Collection<IWorkspaceHandle> workspacesLocked, Map<IWorkspaceHandle, Collection<IComponentHandle>> componentsLocked) throws TeamRepositoryException {

        // Delegates with an empty final collection.
        lock(workspaces, components, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked, Collections.EMPTY_LIST);
    }

    /**
     * Rank is the predecessor's rank plus one, and a root has rank 0. For example, a predecessor
     * of rank 4 gives rank 5. An inactive change set may not follow a node that contains an active
     * change set.
     */
    public HistoryGraphNode createGraphNode(IChangeSet changeSet, HistoryGraphNode predecessor) throws InternalRepositoryException {
        if (isRemote(changeSet)) {
            throw new IllegalStateException("Should not create history graph node on a remote change set");
        }
        HistoryGraphNode node = null;
        String ancestorHash;
        long rank;
        if (predecessor != null) {
            ancestorHash = predecessor.getHashIdentifier();
            rank = predecessor.getRank() + 1;
            if (!changeSet.isActive()) {
                // this is a baseline ---
                if (predecessor.containsActiveChangeSet()) {
                    throw new IllegalArgumentException();
                }
            }
        } else {
            ancestorHash = null;
            rank = 0;
        }
        // Counter-based identifiers ("1", "2", ...) are unique only within this context. They are
        // used for active working copies and for predecessors without a full hash.
        if ((changeSet.isWorkingCopy() && changeSet.isActive()) || HistoryGraphUtil.checkNonNullAndNonFullHash(predecessor)) {
            // this is a way to identify a dummy, unknown node uniquely ---
            fakeGraphNodesCounter++;
            if (changeSet.isActive()) {
                node = new HistoryGraphNode(changeSet.getItemId(), Integer.toString(fakeGraphNodesCounter), ancestorHash, rank);
            } else {
                // baseline ---
                node = new HistoryGraphNode(changeSet.getItemId(), Integer.toString(fakeGraphNodesCounter), null, ancestorHash, rank);
            }
        } else {
            // Inactive change sets get a null state id, so their node is identified by item and
            // ancestor only.
            UUID stateId = null;
            if (changeSet.isActive()) {
                stateId = changeSet.getStateId();
            }
            node = new HistoryGraphNode(changeSet.getItemId(), stateId, ancestorHash, rank);
        }
        // Nodes with the same hash identifier are shared. The node already registered is returned,
        // and the new one is discarded.
        HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
        if (existing != null) {
            return existing;
        } else {
            newGraphNodes.put(node.getHashIdentifier(), node);
            newGraphNodesById.put(node.getId(), node);
        }
        return node;
    }

    public HistoryGraphNode createGraphNodeFromStateHandle(IChangeSetHandle stateHandle, HistoryGraphNode predecessor) throws InternalRepositoryException {
        if (isRemote(stateHandle)) {
            throw new IllegalStateException("Should not create history graph node on a remote change set");
        }
        HistoryGraphNode node = null;
        String ancestorHash;
        long rank;
        if (predecessor != null) {
            ancestorHash = predecessor.getHashIdentifier();
            rank = predecessor.getRank() + 1;
            // For a handle, a null state id marks a baseline.
            if (stateHandle.getStateId() == null) {
                // this is a baseline ---
                if (predecessor.containsActiveChangeSet()) {
                    throw new IllegalArgumentException();
                }
            }
        } else {
            ancestorHash = null;
            rank = 0;
        }
        UUID stateId = null;
        stateId = stateHandle.getStateId();
        // Uses the same counter as createGraphNode, so dummy identifiers stay distinct across both
        // methods.
        if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
            // this is a way to identify a dummy, unknown node uniquely ---
            fakeGraphNodesCounter++;
            node = new HistoryGraphNode(stateHandle.getItemId(), Integer.toString(fakeGraphNodesCounter), stateId, ancestorHash, rank);
        } else {
            node = new HistoryGraphNode(stateHandle.getItemId(), stateId, ancestorHash, rank);
        }
        HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
        if (existing != null) {
            return existing;
        } else {
            newGraphNodes.put(node.getHashIdentifier(), node);
            newGraphNodesById.put(node.getId(), node);
        }
        return node;
    }
}
