// Stand-in for the host platform: the item service. It stores and fetches items by item id and
// state id through the data mediator of the current transaction (one of its own when none runs):
// saving a working copy stores a new state and makes it current. Permission-aware fetches ask the
// registered permission participant which items the caller may read.
package com.ibm.team.repository.service.internal.memory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentPermissionParticipant;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;

public class MemoryItemService extends AbstractService implements IRepositoryItemService {

    private interface Read<T> {
        T run(RdbRepositoryDataMediator mediator) throws TeamRepositoryException;
    }

    private <T> T inTxn(boolean readOnly, final Read<T> read) throws TeamRepositoryException {
        return getService(IInternalTransactionService.class).runInTransaction(readOnly, new IRepositoryRunnable<T>() {
            public T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                return read.run((RdbRepositoryDataMediator) txMediator);
            }
        });
    }

    private RdbRepositoryDataMediator running() throws TeamRepositoryException {
        getService(IInternalTransactionService.class).checkValidTransaction(MemoryTransactionService.WRITE);
        return txService().currentMediator();
    }

    private MemoryTransactionService txService() {
        return (MemoryTransactionService) getService(IInternalTransactionService.class);
    }

    private static Item found(Item item, IItemHandle handle) throws ItemNotFoundException {
        if (item == null) {
            throw new ItemNotFoundException(handle);
        }
        return item;
    }

    public void abortTxnIfModified(IManagedItemHandle requiredItemState) throws TeamRepositoryException {
        Item current = running().current(requiredItemState.getItemId());
        if (current == null || !current.getStateId().equals(requiredItemState.getStateId())) {
            throw new StaleDataException("Item " + requiredItemState.getItemId() + " is no longer in state " //$NON-NLS-1$ //$NON-NLS-2$
                    + requiredItemState.getStateId());
        }
    }

    public void deleteItemInTxn(IItemHandle itemHandle) throws TeamRepositoryException {
        RdbRepositoryDataMediator m = running();
        found(m.current(itemHandle.getItemId()), itemHandle);
        m.deleteItemInTxn(itemHandle, getAuthenticatedContributor());
    }

    public IAuditableHandle[] fetchAllStates(final IAuditableHandle itemHandle) throws TeamRepositoryException {
        return inTxn(true, m -> {
            List<Item> states = m.allStates(itemHandle.getItemId());
            if (states.isEmpty()) {
                throw new ItemNotFoundException(itemHandle);
            }
            IAuditableHandle[] result = new IAuditableHandle[states.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (IAuditableHandle) states.get(i).getStateHandle();
            }
            return result;
        });
    }

    public IItemQueryResult fetchDeletedItems(IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore) {
        return new HandleQueryResult(txService().getStore().deleted(itemType,
                deletedAfter, deletedBefore));
    }

    public IItem fetchItem(final IItemHandle itemHandle, String[] properties) throws TeamRepositoryException {
        return inTxn(true, m -> found(m.current(itemHandle.getItemId()), itemHandle));
    }

    /** The items in the order of the handles; an item that does not exist comes back as null. */
    public IItem[] fetchItems(final IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
        return inTxn(true, m -> {
            IItem[] result = new IItem[itemHandles.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = m.current(itemHandles[i].getItemId());
            }
            return result;
        });
    }

    /** The items; those the registered permission participant withholds from the caller are denied. */
    public IFetchResult fetchItemsPermissionAware(final IItemHandle[] itemHandles, String[] properties)
            throws TeamRepositoryException {
        return withhold(inTxn(true, m -> {
            FetchResult result = new FetchResult();
            for (IItemHandle h : itemHandles) {
                Item item = m.current(h.getItemId());
                if (item == null) {
                    result.notFound.add(h);
                } else {
                    result.retrieved.add(item);
                }
            }
            return result;
        }));
    }

    public IAuditable fetchState(final IAuditableHandle itemStateHandle, String[] properties)
            throws TeamRepositoryException {
        return inTxn(true, m -> (IAuditable) found(m.fetchState(itemStateHandle, properties), itemStateHandle));
    }

    public IAuditable[] fetchStates(final IAuditableHandle[] itemStateHandles, String[] properties)
            throws TeamRepositoryException {
        return inTxn(true, m -> {
            IAuditable[] result = new IAuditable[itemStateHandles.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (IAuditable) found(m.fetchState(itemStateHandles[i], properties), itemStateHandles[i]);
            }
            return result;
        });
    }

    public IItem[] fetchStates2(final IItemHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException {
        return inTxn(true, m -> {
            IItem[] result = new IItem[itemStateHandles.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = found(m.fetchState(itemStateHandles[i], properties), itemStateHandles[i]);
            }
            return result;
        });
    }

    /** The states; those the registered permission participant withholds from the caller are denied. */
    public IFetchResult fetchStatesPermissionAware(final IAuditableHandle[] itemStateHandles, String[] properties)
            throws TeamRepositoryException {
        return withhold(inTxn(true, m -> {
            FetchResult result = new FetchResult();
            for (IItemHandle h : itemStateHandles) {
                Item item = m.fetchState(h, properties);
                if (item == null) {
                    result.notFound.add(h);
                } else {
                    result.retrieved.add(item);
                }
            }
            return result;
        }));
    }

    /**
     * Asks the registered permission participant (if any) whether the caller of the current
     * request may read each managed item retrieved, and moves those it may not to the denied
     * items. Administrators skip the check when the participant allows it. Outside a request (the
     * server's own work) nothing is withheld. Plain fetches do not ask: the participant reads
     * items through this service itself.
     */
    private FetchResult withhold(FetchResult result) throws TeamRepositoryException {
        IComponentPermissionParticipant participant;
        try {
            participant = getService(IComponentPermissionParticipant.class);
        } catch (IllegalStateException e) {
            return result; // no participant is registered
        }
        TeamServiceContext context = TeamServiceContext.getCurrent();
        if (getAuthenticatedContributor() == null || context == null
                || (participant.allowAdminsToFetchItems() && context.isUserInRole("JazzAdmins"))) { //$NON-NLS-1$
            return result;
        }
        List<IManagedItem> managed = new ArrayList<IManagedItem>();
        for (IItem item : result.retrieved) {
            if (item instanceof IManagedItem) {
                managed.add((IManagedItem) item);
            }
        }
        if (managed.isEmpty()) {
            return result;
        }
        boolean[] authorized = participant.isAuthorizedItems(managed.toArray(new IManagedItem[managed.size()]));
        for (int i = 0; i < authorized.length; i++) {
            if (!authorized[i]) {
                result.retrieved.remove(managed.get(i));
                result.permissionDenied.add(managed.get(i).getStateHandle());
            }
        }
        return result;
    }

    public IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException {
        return txService().getStore().getRepositoryRoot();
    }

    public boolean itemExists(final IItemHandle itemHandle) throws TeamRepositoryException {
        return inTxn(true, m -> Boolean.valueOf(m.current(itemHandle.getItemId()) != null)).booleanValue();
    }

    /** Adds the handles saved and deleted in the transaction; a filter that is an item type keeps only its items. */
    public void itemsModifiedInTxn(Object filter, List<IItemHandle> itemsSaved, List<IItemHandle> itemsDeleted)
            throws TeamRepositoryException {
        RdbRepositoryDataMediator m = running();
        for (IItemHandle h : m.savedStateHandles()) {
            if (!(filter instanceof IItemType) || h.getItemType().equals(filter)) {
                itemsSaved.add(h);
            }
        }
        for (IItemHandle h : m.deletedHandles()) {
            if (!(filter instanceof IItemType) || h.getItemType().equals(filter)) {
                itemsDeleted.add(h);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends IManagedItem> T saveItem(final T itemWorkingCopy) throws TeamRepositoryException {
        return inTxn(false, m -> {
            UUID stateId = m.saveItemInTxn(itemWorkingCopy, getAuthenticatedContributor(), null);
            return (T) m.fetchState(itemWorkingCopy.getItemType().createItemHandle(itemWorkingCopy.getItemId(), stateId),
                    COMPLETE);
        });
    }

    public IItemHandle saveItemInTxn(IItem workingCopy) throws TeamRepositoryException {
        UUID stateId = running().saveItemInTxn(workingCopy, getAuthenticatedContributor(), null);
        return workingCopy.getItemType().createItemHandle(workingCopy.getItemId(), stateId);
    }

    public List<IItemHandle> statesSavedInTxn() throws TeamRepositoryException {
        return new ArrayList<IItemHandle>(running().savedStateHandles());
    }
}
