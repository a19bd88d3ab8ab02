// Stand-in for the host platform: the base of a transaction context. It keeps what one piece of
// work does to items before it is written: the items created, the working copies of items
// modified, the items deleted, and the current states already fetched. save() writes them through
// the item service into the running transaction.
package com.ibm.team.repository.service.internal;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IRepositoryItemService;

public class RepositoryTransactionContext {

    /** The states that this context saved, by item id. */
    public static final class CurrentStates {
        private final Map<UUID, IItemHandle> states = new HashMap<UUID, IItemHandle>();

        public void rememberState(IItemHandle stateHandle) {
            states.put(stateHandle.getItemId(), stateHandle);
        }

        /** The state this context saved last for the item, or null. */
        public IItemHandle stateOf(UUID itemId) {
            return states.get(itemId);
        }
    }

    protected final CurrentStates currentStates = new CurrentStates();

    private final ContributorHandle user;
    private final IRepositoryItemService itemService;
    private final IPermissionService permissionService;
    private final boolean readOnly;
    private final Timestamp transactionTime = new Timestamp(System.currentTimeMillis());
    private Contributor loggedInContributor;

    private final Map<UUID, Item> fetched = new HashMap<UUID, Item>();
    private final Map<UUID, ManagedItem> newItems = new LinkedHashMap<UUID, ManagedItem>();
    private final Map<UUID, Item> modifiedItems = new LinkedHashMap<UUID, Item>();
    private final Map<UUID, IItemHandle> deletedItems = new LinkedHashMap<UUID, IItemHandle>();

    public RepositoryTransactionContext(ContributorHandle user, IRepositoryItemService itemService,
            IPermissionService permissionService, boolean readOnly) {
        this.user = user;
        this.itemService = itemService;
        this.permissionService = permissionService;
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /** The time of this context, the same for everything it does. */
    public Timestamp getTransactionTime() {
        return transactionTime;
    }

    public ContributorHandle getLoggedInContributorHandle() {
        return user;
    }

    public Contributor getLoggedInContributor() throws TeamRepositoryException {
        if (loggedInContributor == null) {
            loggedInContributor = (Contributor) itemService.fetchItem(user, IRepositoryItemService.COMPLETE);
        }
        return loggedInContributor;
    }

    /** Fails unless the user of the request belongs to {@code group}. */
    public void assertPermission(String group) throws TeamRepositoryException {
        permissionService.assertPermission(group);
    }

    /** Takes a new item (with item id, a working copy) into this context; save() creates it. */
    protected void addNewInitializedItem(ManagedItem item) {
        newItems.put(item.getItemId(), item);
    }

    /** Gives a new item its item id and makes it a working copy, then takes it in. */
    public void initAndAddNewItem(ManagedItem item) throws TeamRepositoryException {
        if (item.getItemId() == null) {
            item.setItemId(UUID.generate());
        }
        item.setWorkingCopy(true);
        addNewInitializedItem(item);
    }

    /** Drops a new item, so that save() does not create it. */
    public void forgetNewItem(IItemHandle item) throws TeamRepositoryException {
        newItems.remove(item.getItemId());
    }

    public Item lookupNewItem(IItemHandle handle) {
        return newItems.get(handle.getItemId());
    }

    /** The working copy this context modifies or creates for the item, or null. */
    public Item lookupModifiedItem(IItemHandle handle) {
        Item modified = modifiedItems.get(handle.getItemId());
        return modified != null ? modified : newItems.get(handle.getItemId());
    }

    public boolean isDeleted(IItemHandle handle) {
        return deletedItems.containsKey(handle.getItemId());
    }

    /** An item that this context holds from elsewhere than the repository; none here. */
    protected Item lookupRemoteItem(IItemHandle handle) {
        return null;
    }

    /**
     * The working copy of {@code orig} in this context: the one made before, or a new one based on
     * the state of {@code orig}, which save() writes.
     */
    public Item getWorkingCopy(Item orig) throws TeamRepositoryException {
        if (orig.isWorkingCopy()) {
            return orig;
        }
        Item known = modifiedItems.get(orig.getItemId());
        if (known == null) {
            known = newItems.get(orig.getItemId());
        }
        if (known != null) {
            return known;
        }
        Item copy = (Item) orig.getWorkingCopy();
        if (copy instanceof Auditable) {
            ((Auditable) copy).setWorkingCopyPredecessor(orig.getStateId());
        }
        modifiedItems.put(copy.getItemId(), copy);
        return copy;
    }

    /** Deletes the item when save() runs; a new item is just dropped. */
    public void delete(IItemHandle handle) {
        UUID id = handle.getItemId();
        fetched.remove(id);
        if (newItems.remove(id) != null) {
            return;
        }
        modifiedItems.remove(id);
        deletedItems.put(id, handle);
    }

    public void removeFromCache(IItemHandle handle) {
        fetched.remove(handle.getItemId());
    }

    /** The item as this context sees it: its working copy or new item, else its current state. */
    @SuppressWarnings("unchecked")
    public <T extends Item> T fetchLatest(IItemHandle handle) throws TeamRepositoryException {
        Item remote = lookupRemoteItem(handle);
        if (remote != null) {
            return (T) remote;
        }
        UUID id = handle.getItemId();
        if (deletedItems.containsKey(id)) {
            throw new ItemNotFoundException(handle);
        }
        Item known = modifiedItems.get(id);
        if (known == null) {
            known = newItems.get(id);
        }
        return (T) (known != null ? known : fetchCurrent(handle, false));
    }

    /** fetchLatest of each handle, in order; fails as a whole when one is missing. */
    @SuppressWarnings("unchecked")
    public <T extends Item> List<T> fetchLatest(List<? extends IItemHandle> handles) throws TeamRepositoryException {
        List<T> result = new ArrayList<T>(handles.size());
        for (IItemHandle h : handles) {
            result.add(this.<T>fetchLatest(h));
        }
        return result;
    }

    public Item fetchCurrent(IItemHandle handle) throws TeamRepositoryException {
        return fetchCurrent(handle, false);
    }

    /**
     * The current stored state of the item, not its working copy. With {@code allowDeleted}, an
     * auditable item that is deleted gives its last state.
     */
    protected Item fetchCurrent(IItemHandle handle, boolean allowDeleted) throws TeamRepositoryException {
        UUID id = handle.getItemId();
        if (!allowDeleted && deletedItems.containsKey(id)) {
            throw new ItemNotFoundException(handle);
        }
        Item item = fetched.get(id);
        IItemHandle saved = currentStates.stateOf(id);
        if (item != null && (saved == null || saved.getStateId().equals(item.getStateId()))) {
            return item;
        }
        try {
            item = (Item) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
            if (!allowDeleted || !(handle instanceof IAuditableHandle)) {
                throw e;
            }
            IAuditableHandle[] states = itemService.fetchAllStates((IAuditableHandle) handle);
            IAuditable last = itemService.fetchState(states[states.length - 1], IRepositoryItemService.COMPLETE);
            return (Item) last;
        }
        fetched.put(id, item);
        return item;
    }

    /** Whether save() creates the new item now; false leaves it to the subclass. */
    protected boolean doCreateNew(Item item) throws TeamRepositoryException {
        return true;
    }

    /** Whether save() saves the working copy now; false leaves it to the subclass. */
    protected boolean doSaveModified(Item item) throws TeamRepositoryException {
        return true;
    }

    /** Writes the new items, the working copies and the deletions into the running transaction. */
    public void save() throws TeamRepositoryException {
        List<Item> created = new ArrayList<Item>(newItems.values());
        newItems.clear();
        for (Item item : created) {
            if (doCreateNew(item)) {
                saveState(item);
            }
        }
        List<Item> modified = new ArrayList<Item>(modifiedItems.values());
        modifiedItems.clear();
        for (Item item : modified) {
            if (doSaveModified(item)) {
                saveState(item);
            }
        }
        List<IItemHandle> deleted = new ArrayList<IItemHandle>(deletedItems.values());
        deletedItems.clear();
        for (IItemHandle h : deleted) {
            itemService.deleteItemInTxn(h);
        }
    }

    private void saveState(Item item) throws TeamRepositoryException {
        IItemHandle state = itemService.saveItemInTxn(item);
        currentStates.rememberState(state);
        fetched.remove(item.getItemId());
    }
}
