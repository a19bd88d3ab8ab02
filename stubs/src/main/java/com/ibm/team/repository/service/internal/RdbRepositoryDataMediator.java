// Stand-in for the host platform: the data mediator of one transaction. The items live in the
// in-memory store; the states saved and the items deleted in the transaction are kept here until
// it commits, and fetches see them first. The transaction also has a connection to the host's
// database (auto-commit off), opened on first use: at commit the saved states and deletes are
// written there (every state to ITEM_STATES, the current one to ITEM_CURRENTS, and the item's rows
// through the mediator service of its class), then the connection commits with the store; a
// rollback rolls it back.
package com.ibm.team.repository.service.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMarshaller;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.memory.HostORMProvider;
import com.ibm.team.repository.service.internal.memory.ItemStore;
import com.ibm.team.repository.service.internal.memory.MemoryMetadataProviderManager;

public class RdbRepositoryDataMediator implements IRdbRepositoryDataMediator {

    private final ItemStore store;
    private final IComponentMetadataProviderManagerService cmpms;
    /** States saved in this transaction, in order, by state id. */
    private final Map<UUID, Item> savedStates = new LinkedHashMap<UUID, Item>();
    /** The latest state saved in this transaction of each item, and whether it is current. */
    private final Map<UUID, Item> latest = new LinkedHashMap<UUID, Item>();
    private final Map<UUID, Boolean> latestIsCurrent = new LinkedHashMap<UUID, Boolean>();
    private final Map<UUID, IItemHandle> deleted = new LinkedHashMap<UUID, IItemHandle>();
    private final Map<UUID, IContributorHandle> deletedBy = new LinkedHashMap<UUID, IContributorHandle>();
    private final List<IRepositoryDataMediatorListener> listeners = new CopyOnWriteArrayList<IRepositoryDataMediatorListener>();
    private Connection connection;

    public RdbRepositoryDataMediator(ItemStore store, IComponentMetadataProviderManagerService cmpms) {
        this.store = store;
        this.cmpms = cmpms;
    }

    public void addListener(IRepositoryDataMediatorListener listener) {
        listeners.add(listener);
    }

    public synchronized Connection getTxConnection() {
        if (connection == null) {
            connection = ((MemoryMetadataProviderManager) cmpms).openConnection();
        }
        return connection;
    }

    public IDbProvider getProvider() {
        return cmpms.getDbProvider();
    }

    public MediatorDependencies getDependencies() {
        return cmpms.getMediatorDependencies();
    }

    public IMediatorService serviceFor(EClass eClass) {
        return cmpms.getProviderFor(eClass).getMediatorService(eClass);
    }

    public synchronized UUID saveItemInTxn(IItem item, IContributorHandle modifiedBy, IInternalContentService contentService)
            throws TeamRepositoryException {
        Item state = (Item) EcoreUtil.copy((EObject) item);
        Item previous = current(item.getItemId());
        state.setStateId(UUID.generate());
        state.setWorkingCopy(false);
        Timestamp requested = ((Item) item).getRequestedModified();
        state.setModified(requested != null ? requested : new Date());
        state.setModifiedBy(modifiedBy);
        if (state instanceof Auditable) {
            Auditable a = (Auditable) state;
            UUID basedOn = a.getWorkingCopyPredecessor();
            if (basedOn != null && previous != null && !basedOn.equals(previous.getStateId())) {
                throw new StaleDataException("Item " + item.getItemId() + " was saved since state " + basedOn); //$NON-NLS-1$ //$NON-NLS-2$
            }
            a.setPredecessor(previous == null ? null : previous.getStateId());
        }
        addPending(state, true);
        return state.getStateId();
    }

    private void addPending(Item state, boolean isCurrent) {
        savedStates.put(state.getStateId(), state);
        if (isCurrent || !latest.containsKey(state.getItemId())) {
            latest.put(state.getItemId(), state);
            latestIsCurrent.put(state.getItemId(), Boolean.valueOf(isCurrent));
        }
        deleted.remove(state.getItemId());
    }

    public synchronized void deleteItemInTxn(IItemHandle handle) {
        deleteItemInTxn(handle, null);
    }

    /** Deletes the item; {@code contributor} (who deletes it) is told to its mediator service when known. */
    public synchronized void deleteItemInTxn(IItemHandle handle, IContributorHandle contributor) {
        deletedBy.put(handle.getItemId(), contributor);
        latest.remove(handle.getItemId());
        latestIsCurrent.remove(handle.getItemId());
        deleted.put(handle.getItemId(), handle);
    }

    public synchronized void updateCachesWithPendingState(Item state, Item previousState, boolean isCurrent,
            boolean isDeleted) {
        if (isDeleted) {
            deleteItemInTxn(state);
        } else {
            addPending(state, isCurrent);
        }
    }

    /** The current state of the item as this transaction sees it, or null. */
    public synchronized Item current(UUID itemId) {
        if (deleted.containsKey(itemId)) {
            return null;
        }
        Item pending = latest.get(itemId);
        if (pending != null && latestIsCurrent.get(itemId).booleanValue()) {
            return pending;
        }
        return store.current(itemId);
    }

    /** The states of the item as this transaction sees them, oldest first. */
    public synchronized List<Item> allStates(UUID itemId) {
        List<Item> result = store.allStates(itemId);
        for (Item s : savedStates.values()) {
            if (s.getItemId().equals(itemId)) {
                result.add(s);
            }
        }
        return result;
    }

    public synchronized Item fetchState(IItemHandle stateHandle, String[] properties) {
        Item s = savedStates.get(stateHandle.getStateId());
        return s != null ? s : store.state(stateHandle.getStateId());
    }

    public List<Item> fetchStates(List<? extends IItemHandle> stateHandles, String[] properties) {
        List<Item> result = new ArrayList<Item>(stateHandles.size());
        for (IItemHandle h : stateHandles) {
            result.add(fetchState(h, properties));
        }
        return result;
    }

    public List<Item> fetchItems(List<? extends IItemHandle> itemHandles) {
        List<Item> result = new ArrayList<Item>(itemHandles.size());
        for (IItemHandle h : itemHandles) {
            result.add(current(h.getItemId()));
        }
        return result;
    }

    /** The state, or null: the states live in memory here, so every stored one counts as cached. */
    public Item fetchStateIfCached(IItemHandle stateHandle) {
        return fetchState(stateHandle, null);
    }

    public Item fetchItemIfCached(IItemHandle itemHandle) {
        return current(itemHandle.getItemId());
    }

    /** The items live in memory, not in a cache, so there is nothing to drop. */
    public void invalidateCachedItem(IItemHandle itemHandle) {
    }

    /** The items live in memory, not in a cache, so there is nothing to drop. */
    public void invalidateCachedState(IItemHandle stateHandle) {
    }

    /** The items live in memory, not in a cache, so there is nothing to drop. */
    public void invalidateCachedItemAfterTxn(IItemHandle itemHandle) {
    }

    public boolean contentExists(UUID contentId) {
        return ContentService.isStored(contentId);
    }

    public IRepositoryRoot getRepositoryRoot(IComponentMetadataProviderManagerService metadata, IMappingService mapping)
            throws TeamRepositoryException {
        return store.getRepositoryRoot();
    }

    public synchronized void visitPendingChanges(PendingChangesVisitor visitor) {
        for (Item s : savedStates.values()) {
            visitor.acceptState(s, latest.get(s.getItemId()) == s);
        }
        for (IItemHandle h : deleted.values()) {
            visitor.acceptDelete(h);
        }
    }

    /** Handles of the states saved in this transaction, in order. */
    public synchronized List<IItemHandle> savedStateHandles() {
        List<IItemHandle> result = new ArrayList<IItemHandle>();
        for (Item s : savedStates.values()) {
            result.add(s.getStateHandle());
        }
        return result;
    }

    /** Handles of the items deleted in this transaction. */
    public synchronized List<IItemHandle> deletedHandles() {
        return new ArrayList<IItemHandle>(deleted.values());
    }

    /**
     * Called by the transaction service: writes the transaction's changes to the database and
     * commits it, then writes them to the store.
     */
    public synchronized void commit() throws TeamRepositoryException {
        for (IRepositoryDataMediatorListener l : listeners) {
            l.preTransactionCommit();
        }
        if (!savedStates.isEmpty() || !deleted.isEmpty()) {
            writePendingChanges(getTxConnection());
        }
        for (IRepositoryDataMediatorListener l : listeners) {
            l.writtenPendingChanges();
        }
        endConnection(true);
        for (Item s : savedStates.values()) {
            store.addState(s, latest.get(s.getItemId()) == s && latestIsCurrent.get(s.getItemId()).booleanValue());
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (IItemHandle h : deleted.values()) {
            store.delete(h, now);
        }
        for (IRepositoryDataMediatorListener l : listeners) {
            l.transactionCommitted();
        }
    }

    /** Called by the transaction service when a transaction that only read ends: releases its connection. */
    public synchronized void endReadOnly() throws TeamRepositoryException {
        endConnection(true);
    }

    /** Called by the transaction service: drops the transaction's changes. */
    public synchronized void rollback() throws TeamRepositoryException {
        endConnection(false);
        savedStates.clear();
        latest.clear();
        latestIsCurrent.clear();
        deleted.clear();
        deletedBy.clear();
        for (IRepositoryDataMediatorListener l : listeners) {
            l.transactionRolledBack();
        }
    }

    /**
     * Writes the states saved in this transaction and its deletes. A state of a new item goes to
     * saveNew of its class's mediator service; of an existing unmanaged item to save (each state
     * stands on its own); of an existing managed item to update, with the state it replaces.
     */
    private void writePendingChanges(Connection conn) throws TeamRepositoryException {
        Map<UUID, List<Item>> statesByItem = new LinkedHashMap<UUID, List<Item>>();
        for (Item s : savedStates.values()) {
            statesByItem.computeIfAbsent(s.getItemId(), id -> new ArrayList<Item>()).add(s);
            writeStateRow(conn, s);
        }
        for (Map.Entry<UUID, List<Item>> e : statesByItem.entrySet()) {
            List<Item> states = e.getValue();
            Item first = states.get(0);
            Item previous = store.current(e.getKey());
            IMediatorService service = serviceFor(((EObject) first).eClass());
            if (previous == null) {
                if (states.size() == 1) {
                    service.saveNew(conn, first);
                } else {
                    service.saveNew(conn, states);
                }
            } else if (first instanceof UnmanagedItem) {
                for (Item s : states) {
                    service.save(conn, s);
                }
            } else {
                service.update(conn, previous, states.toArray(new Item[states.size()]));
            }
            Item current = latest.get(e.getKey());
            if (current != null && latestIsCurrent.get(e.getKey()).booleanValue()) {
                execute(conn, "DELETE FROM " + currentsTable() + " WHERE ITEM_UUID = ?", e.getKey().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
                execute(conn, "INSERT INTO " + currentsTable() + " (ITEM_UUID, STATE_UUID) VALUES (?, ?)", //$NON-NLS-1$ //$NON-NLS-2$
                        e.getKey().getUuidValue(), current.getStateId().getUuidValue());
            }
        }
        for (IItemHandle h : deleted.values()) {
            Item previous = store.current(h.getItemId());
            if (previous == null) {
                continue;
            }
            IContributorHandle by = deletedBy.get(h.getItemId());
            serviceFor(((EObject) previous).eClass()).delete(conn, (ItemHandle) h,
                    (ContributorHandle) (by != null ? by : previous.getModifiedBy()));
            execute(conn, "DELETE FROM " + currentsTable() + " WHERE ITEM_UUID = ?", h.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
            execute(conn, "INSERT INTO " + cmpms.getSchema(RepositoryPackage.eNS_URI).getTable(HostORMProvider.DELETED_ITEMS).getQualifiedName() //$NON-NLS-1$
                    + " (ITEM_UUID) VALUES (?)", h.getItemId().getUuidValue()); //$NON-NLS-1$
        }
    }

    /** Every state: its ids, type, time and the state itself as an uncompressed document (encoding 1). */
    private void writeStateRow(Connection conn, Item state) throws TeamRepositoryException {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        try {
            new DocumentMarshaller().marshalObjectToOutputStream((EObject) state, document, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new InternalRepositoryException(e);
        }
        execute(conn, "INSERT INTO " + cmpms.getSchema(RepositoryPackage.eNS_URI).getTable(HostORMProvider.ITEM_STATES).getQualifiedName() //$NON-NLS-1$
                + " (KEY_UUID, ITEM_UUID, ITEM_TYPE_DBID, MODIFIED, VAL_ENCODING, ITEM_VALUE) VALUES (?, ?, ?, ?, 1, ?)", //$NON-NLS-1$
                state.getStateId().getUuidValue(), state.getItemId().getUuidValue(),
                Integer.valueOf(ItemTypesToDBIDs.INSTANCE.getDBID(state.getItemType())), state.getModified(),
                document.toByteArray());
    }

    private String currentsTable() throws TeamRepositoryException {
        return cmpms.getSchema(RepositoryPackage.eNS_URI).getTable(HostORMProvider.ITEM_CURRENTS).getQualifiedName();
    }

    private static void execute(Connection conn, String sql, Object... parameters) throws TeamRepositoryException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new InternalRepositoryException(sql, e);
        }
    }

    /** Commits or rolls back the connection, if one was opened, and closes it. */
    private void endConnection(boolean commit) throws TeamRepositoryException {
        if (connection == null) {
            return;
        }
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
            connection.close();
        } catch (SQLException e) {
            throw new InternalRepositoryException(e);
        } finally {
            connection = null;
        }
    }
}
