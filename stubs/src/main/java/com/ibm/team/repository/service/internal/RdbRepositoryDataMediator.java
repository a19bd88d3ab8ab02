// Stand-in for the host platform: the data mediator of one transaction. The items live in the
// in-memory store; the states saved and the items deleted in the transaction are kept here until
// it commits, and fetches see them first. The transaction also has a connection to the host's
// database (auto-commit off), opened on first use: at commit the saved states and deletes are
// written there (every state to ITEM_STATES, the current one to ITEM_CURRENTS, and the item's rows
// through the mediator service of its class), then the connection commits with the store; a
// rollback rolls it back. Stored states are fetched through the state cache that the transactions
// of the store share (stateCache2): a state that it no longer holds, because a transaction
// invalidated it after rewriting its row, is read again from its ITEM_STATES row, and put in the
// store when the transaction that read it ends.
package com.ibm.team.repository.service.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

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
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

public class RdbRepositoryDataMediator implements IRdbRepositoryDataMediator {

    /** Holds a cache (the plug-in's merge-state repair reads the field by reflection). */
    static class CacheHolder<K, V, C> {
        ITransactionalCache<K, V, C> cache;
    }

    /**
     * The stored states by state handle, one for a store, shared by its transactions; a state that
     * it doesn't hold is read from its row.
     */
    public static final class StateCache extends CacheHolder<IItemHandle, Item, RdbRepositoryDataMediator>
            implements TransactionalCache.Policy<IItemHandle, UUID, Item, RdbRepositoryDataMediator, Object> {

        public StateCache() {
            cache = new TransactionalCache<IItemHandle, UUID, Item, RdbRepositoryDataMediator, Object>(this, null, "states", null, null); //$NON-NLS-1$
        }

        public UUID toInternalKey(IItemHandle key) {
            return key.getStateId();
        }

        public Item computeValue(IItemHandle key, RdbRepositoryDataMediator mediator) throws TeamRepositoryException {
            return mediator.readStateRow(key);
        }

        public void computeValues(Collection<IItemHandle> keys, RdbRepositoryDataMediator mediator,
                TransactionalCache.ComputeCallback<IItemHandle, Item> callback) throws TeamRepositoryException {
            for (IItemHandle key : keys) {
                callback.put(key, computeValue(key, mediator));
            }
        }

        public Object computeExtraInfo(IItemHandle key, Item value) {
            return null;
        }

        public void extraInfoChanged(IItemHandle key, Object oldExtraInfo, Object newExtraInfo) {
        }

        public void cacheHit(IItemHandle key) {
        }

        public void cacheMiss(IItemHandle key) {
        }

        public void cacheAdded(IItemHandle key) {
        }

        public void cacheInvalidated(IItemHandle key) {
        }

        public void cacheAutoUpdated(IItemHandle key) {
        }
    }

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
    private final StateCache stateCache2;
    private final ITransactionStatus status;
    /** Stored states that this transaction read again from their rows, by state id. */
    private final Map<UUID, Item> reread = new LinkedHashMap<UUID, Item>();

    public RdbRepositoryDataMediator(ItemStore store, IComponentMetadataProviderManagerService cmpms,
            StateCache stateCache, ITransactionStatus status) {
        this.store = store;
        this.cmpms = cmpms;
        this.stateCache2 = stateCache;
        this.status = status;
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
        return cached(store.current(itemId));
    }

    /** The stored state as this transaction sees it, through the state cache; null for null. */
    private Item cached(Item stored) {
        if (stored == null) {
            return null;
        }
        try {
            return stateCache2.cache.get(stored.getStateHandle(), this, status).get();
        } catch (TeamRepositoryException e) {
            throw new UncheckedRepositoryException(e);
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The state read from its ITEM_STATES row on this transaction's connection, or null. */
    synchronized Item readStateRow(IItemHandle stateHandle) throws TeamRepositoryException {
        String sql = "SELECT VAL_ENCODING, ITEM_VALUE FROM " //$NON-NLS-1$
                + cmpms.getSchema(RepositoryPackage.eNS_URI).getTable(HostORMProvider.ITEM_STATES).getQualifiedName()
                + " WHERE KEY_UUID = ?"; //$NON-NLS-1$
        try (PreparedStatement ps = getTxConnection().prepareStatement(sql)) {
            ps.setString(1, stateHandle.getStateId().getUuidValue());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                boolean gzip = rs.getInt(1) == 2;
                InputStream in = rs.getBinaryStream(2);
                Item state = (Item) new DocumentMarshaller().demarshalInputStreamToObject(gzip ? new GZIPInputStream(in) : in,
                        StandardCharsets.UTF_8);
                reread.put(state.getStateId(), state);
                return state;
            }
        } catch (SQLException | IOException e) {
            throw new InternalRepositoryException(e);
        }
    }

    /** The states of the item as this transaction sees them, oldest first. */
    public synchronized List<Item> allStates(UUID itemId) {
        List<Item> result = new ArrayList<Item>();
        for (Item s : store.allStates(itemId)) {
            result.add(cached(s));
        }
        for (Item s : savedStates.values()) {
            if (s.getItemId().equals(itemId)) {
                result.add(s);
            }
        }
        return result;
    }

    public synchronized Item fetchState(IItemHandle stateHandle, String[] properties) {
        Item s = savedStates.get(stateHandle.getStateId());
        return s != null ? s : cached(store.state(stateHandle.getStateId()));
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

    /** The state, or null: every stored state counts as cached (the state cache reads one it doesn't hold). */
    public Item fetchStateIfCached(IItemHandle stateHandle) {
        return fetchState(stateHandle, null);
    }

    public Item fetchItemIfCached(IItemHandle itemHandle) {
        return current(itemHandle.getItemId());
    }

    /** Drops the item's stored current state from the state cache for this transaction. */
    public void invalidateCachedItem(IItemHandle itemHandle) throws TeamRepositoryException {
        Item stored = store.current(itemHandle.getItemId());
        if (stored != null) {
            invalidateCachedState(stored.getStateHandle());
        }
    }

    /** Drops the state from the state cache for this transaction: later fetches read its row. */
    public void invalidateCachedState(IItemHandle stateHandle) throws TeamRepositoryException {
        stateCache2.cache.invalidateInTxn(stateHandle, status);
    }

    /** Nothing to drop: the states this transaction saved go to the store and the state cache as saved. */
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
        storeReread();
        for (Item s : savedStates.values()) {
            store.addState(s, latest.get(s.getItemId()) == s && latestIsCurrent.get(s.getItemId()).booleanValue());
            stateCache2.cache.putIfAbsent(s.getStateHandle(), s);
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
        storeReread();
    }

    /** Puts the states read again from their rows in the store and, unless it holds them, the state cache. */
    private void storeReread() throws TeamRepositoryException {
        for (Item s : reread.values()) {
            store.replace(s);
            stateCache2.cache.putIfAbsent(s.getStateHandle(), s);
        }
    }

    /** Called by the transaction service: drops the transaction's changes. */
    public synchronized void rollback() throws TeamRepositoryException {
        endConnection(false);
        reread.clear();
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
            Item previous = cached(store.current(e.getKey()));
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
