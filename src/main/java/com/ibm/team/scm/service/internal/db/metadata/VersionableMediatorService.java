/*
 * Wraps a base mediator service so that saving, creating or importing an item also writes a query
 * record for each Versionable item and puts that record into a transactional cache keyed by its
 * state id. Each write first calls the base service, then persists the record on the same
 * connection and replaces the cached entry under the current transaction status. getQueryRecords
 * reads the other way: it asks the cache for every requested state id, keeps asking until each id
 * has an answer, and returns the records in the caller's order.
 */
package com.ibm.team.scm.service.internal.db.metadata;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VersionableMediatorService extends MediatorServiceDelegator implements IMediatorService {

    /**
     * Writes query records to the database, one at a time or as a batch, and returns the stored
     * records.
     */
    private final VQRSQLHelper helper;

    /**
     * Keyed by state id and loaded through a connection; writes and reads both pass the current
     * transaction status, so entries follow that transaction.
     */
    private final ITransactionalCache<UUID, VersionableQueryRecord, Connection> cache;

    private static final Log logger = LogFactory.getLog(VQRSQLHelper.class);

    public VersionableMediatorService(IMediatorService baseService, VQRSQLHelper helper,
            ITransactionalCache<UUID, VersionableQueryRecord, Connection> cache) {
        super(baseService);
        this.helper = helper;
        this.cache = cache;
    }

    @Override
    public void saveNew(Connection conn, Item anItem) throws TeamRepositoryException {
        // The base service stores the item first; the query record follows on the same connection.
        super.saveNew(conn, anItem);
        persistVersionableQueryRecord(conn, anItem);
    }

    /**
     * Items that are not Versionable are skipped with no error. The returned record replaces any
     * cached entry for its state id, so later reads in this transaction see the new record.
     */
    private void persistVersionableQueryRecord(Connection connection, Item item) throws InternalRepositoryException {
        if (item instanceof Versionable) {
            Versionable versionable = (Versionable) item;
            VersionableQueryRecord vqr = helper.persistQueryRecord(connection, versionable);
            cache.replaceInTxn(vqr.stateId, vqr, RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());
        }
    }

    /**
     * Batch form of the single-item persist: non-Versionable items are filtered out, and an empty
     * result skips the helper call entirely.
     */
    private void persistVersionableQueryRecords(Connection conn, List<Item> statesOfNewItem) throws InternalRepositoryException {
        List<Versionable> states = new ArrayList<Versionable>(statesOfNewItem.size());
        for (Item item : statesOfNewItem) {
            if (item instanceof Versionable) {
                states.add((Versionable) item);
            }
        }
        if (states.isEmpty()) {
            return;
        }
        VersionableQueryRecord[] vqrs = helper.persistQueryRecords(conn, states.toArray(new Versionable[states.size()]));
        // Each stored record from the batch is cached under its own state id.
        for (VersionableQueryRecord vqr : vqrs) {
            cache.replaceInTxn(vqr.stateId, vqr, RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());
        }
    }

    // IMediatorService
    @Override
    public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {
        // Same order as the single-item save: base save of the whole list, then one batch write of
        // query records.
        super.saveNew(conn, statesOfNewItem);
        persistVersionableQueryRecords(conn, statesOfNewItem);
    }

    @Override
    public void save(Connection conn, Item anItem) throws TeamRepositoryException {
        super.save(conn, anItem);
        persistVersionableQueryRecord(conn, anItem);
    }

    @Override
    public void importItem(Connection connection, Item item, ItemImportStatus itemStatus) throws TeamRepositoryException {
        // Imported items get a query record just like newly saved ones.
        super.importItem(connection, item, itemStatus);
        persistVersionableQueryRecord(connection, item);
    }

    /**
     * Unwraps the cause of a failed future: repository exceptions, runtime exceptions and errors
     * are rethrown as they are, any other throwable is wrapped in an UndeclaredThrowableException.
     * An interrupted wait becomes a logged InternalRepositoryException.
     */
    protected VersionableQueryRecord getValue(Future<VersionableQueryRecord> fv) throws TeamRepositoryException {
        try {
            VersionableQueryRecord value = fv.get();
            return value;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            try {
                throw cause;
            } catch (TeamRepositoryException ex) {
                throw ex;
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new UndeclaredThrowableException(ex);
            }
        } catch (InterruptedException e) {
            InternalRepositoryException ire = new InternalRepositoryException(e);
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        }
    }

    /**
     * Fetches the query records for the given states through the
     * transactional cache.
     * 
     * @param conn
     *            expected to be an open connection.
     * @param stateIds
     *            the ids for which results are requested. order is preserved
     *            between the ids and the results in the return value.
     * @return null inserted for those UUIDs which cannot be found in the
     *         database.
     * @throws TeamRepositoryException
     *             if an unexpected error occurs.
     */
    public VersionableQueryRecord[] getQueryRecords(Connection conn, UUID[] stateIds) throws TeamRepositoryException {
        // A set drops duplicate ids, so each distinct id is fetched once; duplicates still get
        // their own slot in the result array.
        Set<UUID> stillNeeded = new HashSet<UUID>(Arrays.asList(stateIds));

        // Initial map capacity is three quarters of the id count, cast down; 10 ids give a
        // capacity of 7.
        Map<UUID, VersionableQueryRecord> resultMap = new HashMap<UUID, VersionableQueryRecord>((int)(stateIds.length * 0.75));

        // 8 flags a read uncommitted transaction
        if ((RepositoryDatabase.getCurrentDatabase().currentTransactionType() & 8) != 0) {
            // Reads in read-uncommitted transactions are refused before any cache access.
            IllegalStateException ise = new IllegalStateException("Read uncommitted transactions unsupported"); //$NON-NLS-1$
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }

        // A pass may leave ids unresolved, when the cache gives a null or cancelled future for
        // them; those ids stay in stillNeeded and the cache is asked again on the next pass.
        while (!stillNeeded.isEmpty()) {
            List<Future<VersionableQueryRecord>> futures = cache.get(stillNeeded, conn, RepositoryDatabase
                    .getCurrentDatabase().getCurrentTransactionStatus());
            // Ids and futures are paired by position, so this relies on the cache returning
            // futures in the iteration order of the set it was given; the copy keeps that order
            // while ids are removed from the set. Pairing stops at the shorter of the two
            // sequences.
            Iterator<UUID> keyItr = new ArrayList<UUID>(stillNeeded).iterator();
            Iterator<Future<VersionableQueryRecord>> futureItr = futures.iterator();
            while (keyItr.hasNext() && futureItr.hasNext()) {
                UUID key = keyItr.next();
                Future<VersionableQueryRecord> future = futureItr.next();
                // A null future leaves the id needed for another pass.
                if (future == null) {
                    continue;
                } else {
                    try {
                        VersionableQueryRecord vqr = getValue(future);

                        // A record already held for this key must carry the same state id; a match
                        // just clears the id, anything else is a mismatch.
                        VersionableQueryRecord previouslyFetched = resultMap.get(key);
                        boolean mismatch = false;
                        // A null record means the id is not in the database; it is still stored
                        // and removed from stillNeeded, so its slot in the result becomes null.
                        if (vqr == null) {
                            if (previouslyFetched != null) {
                                mismatch = true;
                            }
                        } else if (previouslyFetched != null) {
                            if (previouslyFetched.stateId.equals(vqr.stateId)) {
                                stillNeeded.remove(key); // already got it
                                continue;
                            } else {
                                mismatch = true;
                            }
                        }
                        if (mismatch) {
                            InternalRepositoryException ire = new InternalRepositoryException(
                                    "Expected the same state to be returned both times.\n  first=" + previouslyFetched.stateId //$NON-NLS-1$
                                            + "\n  second=" + null + vqr.stateId); //$NON-NLS-1$
                            logger.error(LogMessageUtil.getIREMessage(), ire);
                            throw ire;
                        }
                        resultMap.put(key, vqr);
                        stillNeeded.remove(key);
                    } catch (CancellationException e) {
                        // A cancelled future counts like a null one: the id stays in stillNeeded
                        // and is retried.
                        future = null; // continue
                    }
                }
            }
            // retry in case one or more caches had been invalidated during
            // retrieval
        }

        // transform the map to an array with same column orderings as in stateIds.
        VersionableQueryRecord[] result = new VersionableQueryRecord[stateIds.length];
        // Each position is filled by map lookup, so ids [a, b, a] with b not found give [record a,
        // null, record a].
        int i = 0;
        for (UUID stateId : stateIds) {
            result[i++] = resultMap.get(stateId);
        }
        return result;
    }

}
