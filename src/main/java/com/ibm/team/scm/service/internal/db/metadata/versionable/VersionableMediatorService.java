/*
 * Wraps a base mediator service for Versionable items and adds a query-record step to each save
 * and import. Before delegating to the superclass, each save path has the helper persist a
 * VersionableQueryRecord, caches it under its stateId for the current transaction, and claims the
 * item's versioned content. getQueryRecords reads records for a set of state ids from that cache,
 * retrying ids until each has a usable future, and returns them in the caller's order. A
 * per-thread flag decides what importItem passes to claimContent.
 */
package com.ibm.team.scm.service.internal.db.metadata.versionable;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.dataaccess.MediatorServiceDelegator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.VersionableQueryRecord;
import com.ibm.team.scm.service.internal.content.VersionedContentService;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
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

public class VersionableMediatorService extends MediatorServiceDelegator implements IMediatorService
{
    /**
     * The flag is per thread, so turning it on in one request leaves imports on other threads at
     * FALSE.
     */
    private static final ThreadLocal<Boolean> validateOnImport = new ThreadLocal<Boolean>() {
    	protected Boolean initialValue() {
    		return Boolean.FALSE;
    	}
    };
    
    /**
     * Returns the previous value so a caller can restore it afterwards. Setting false removes the
     * entry instead of storing FALSE, and the next get falls back to initialValue.
     */
    public static boolean setValidateOnImport(boolean newValue) {
    	boolean currentValue = validateOnImport.get();
    	if (newValue) {
    		validateOnImport.set(Boolean.TRUE);
    	} else {
    		validateOnImport.remove();
    	}
    	return currentValue;
    }
    
    private final VQRSQLHelper helper;
    private final ITransactionalCache<UUID, VersionableQueryRecord, Connection> cache;
    private final IComponentMetadataProviderManagerService cmpms;

    private final static Log logger = LogFactory.getLog(VQRSQLHelper.class);
    
    /**
     * baseService is handed to the superclass; the other three are kept for the save and lookup
     * paths.
     */
    public VersionableMediatorService(IMediatorService baseService, VQRSQLHelper helper, 
            ITransactionalCache<UUID, VersionableQueryRecord, Connection> cache, 
            IComponentMetadataProviderManagerService cmpms)
    {
        super(baseService);
        this.helper = helper;
        this.cache = cache;
        this.cmpms = cmpms;
    }

    // Mediator Service methods
    /**
     * @see IMediatorService#delete(Connection, ItemHandle,ContributorHandle)
     */
    public void delete(Connection conn, ItemHandle anItemHandle, ContributorHandle contributor)
    throws TeamRepositoryException
    {
    }

    /**
     * @see IMediatorService#saveNew(Connection,Item)
     */
    public void saveNew(Connection conn, Item anItem)
    throws TeamRepositoryException
    {
    	// The cast means any Item that is not a Versionable fails with ClassCastException before
    	// anything is persisted.
    	Versionable v = (Versionable)anItem;
        // The query record is written and cached before content is claimed and before the
        // superclass saves the item itself.
        persistVersionableQueryRecord(conn, v);
        VersionedContentService.claimContent(v, true, cmpms, conn);
        super.saveNew(conn, anItem);
    }

    private void persistVersionableQueryRecord(Connection connection,
    		Versionable item) throws TeamRepositoryException {
    	VersionableQueryRecord vqr = helper.persistQueryRecord(connection, item);
        // Cached under stateId, the same key getQueryRecords looks up, and bound to the current
        // transaction status.
        cache.replaceInTxn(vqr.stateId, vqr, RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());
	}

    /**
     * @see IMediatorService#saveNew(Connection,List)
     */
    public void saveNew(Connection conn, List<Item> statesOfNewItem)
    throws TeamRepositoryException
    {
    	// Every item gets its record and its content claim first, and then the superclass receives
    	// the whole list in one call.
    	for (Object o : statesOfNewItem) {
    		Versionable item = (Versionable)o;
    		persistVersionableQueryRecord(conn, item);
    		VersionedContentService.claimContent(item, true, cmpms, conn);
    	}
        super.saveNew(conn, statesOfNewItem);
    }

    /**
     * @see IMediatorService#save(Connection,Item)
     */
    public void save(Connection conn, Item anItem)
    throws TeamRepositoryException
    {
    	Versionable v = (Versionable)anItem;
    	persistVersionableQueryRecord(conn, v);
    	VersionedContentService.claimContent(v, true, cmpms, conn);
        super.save(conn, anItem);
    }

    /**
     * @see IMediatorService#importItem(Connection, Item,ItemImportStatus )
     */
    public void importItem(Connection connection, Item item, ItemImportStatus itemStatus) 
	throws TeamRepositoryException {
    	Versionable v = (Versionable)item;
    	persistVersionableQueryRecord(connection, v);
    	// The save paths always pass true, but this passes the calling thread's flag, which is
    	// false unless setValidateOnImport(true) was called on this thread.
    	VersionedContentService.claimContent(v, validateOnImport.get(), cmpms, connection);
    	super.importItem(connection, item, itemStatus);
	}
    
    /**
     * Blocks until the future completes and rethrows the task's failure unwrapped:
     * TeamRepositoryException, runtime exceptions and errors as they are, and any other checked
     * throwable inside UndeclaredThrowableException. A CancellationException from get is not
     * caught here and reaches the caller.
     */
    protected VersionableQueryRecord getValue(Future<VersionableQueryRecord> fv) throws TeamRepositoryException {
        VersionableQueryRecord value = null;
        try {
            value = fv.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            try {
                throw cause;
            } 
            catch (TeamRepositoryException ex) {
                throw ex;
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new UndeclaredThrowableException(ex);
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting becomes a logged InternalRepositoryException.
            InternalRepositoryException ire = new InternalRepositoryException(e); 
            logger.error(LogMessageUtil.getIREMessage(), ire);
            throw ire;
        }
        return value;
    }

    public VersionableQueryRecord[] getQueryRecords(Connection conn, UUID[] stateIds) throws TeamRepositoryException {
    	// Duplicate ids collapse here, so each distinct id is requested once per pass.
    	Set<UUID> stillNeeded = new HashSet<UUID>(Arrays.asList(stateIds));
    	// Sized so the default 0.75 load factor holds every id without resizing: 3 ids give
    	// (int)(3 / 0.75) = 4.
    	Map<UUID, VersionableQueryRecord> resultMap = new HashMap<UUID, VersionableQueryRecord>((int)(stateIds.length / 0.75));
    	// 8 marks a read-uncommitted transaction
    	if ((RepositoryDatabase.getCurrentDatabase().currentTransactionType() & 8) != 0) {
            IllegalStateException ise = new IllegalStateException("Read uncommitted transactions unsupported");
            logger.error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
        /**
         * At a high level, the logic is as follows:
         * 
         * 1) Get a batch of futures corresponding to requested state ids
         * 2) Calculate the subset of ids which have not been looked up yet
         * 3) Repeat the process until the subset of ids is empty.
         * 
         * If a future is missing or its result is a CancellationException, that id
         * stays in the set and is fetched again.
         */
        while (!stillNeeded.isEmpty()) {
            Set<UUID> requested = new HashSet<UUID>(stillNeeded);
            List<Future<VersionableQueryRecord>> futures = cache.get(requested, conn, RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus());
            // Pairs keys with futures by iterating the same copy of the set that was passed to the
            // cache, assuming the cache returns futures in that iteration order; the copy allows
            // removing from stillNeeded inside the loop.
            Iterator<UUID> keyItr = requested.iterator();
            Iterator<Future<VersionableQueryRecord>> futureItr = futures.iterator();
            // Stops at the shorter of the two sequences, and any key left without a future stays
            // in stillNeeded for the next pass.
            while (keyItr.hasNext() && futureItr.hasNext()) {
                UUID key = keyItr.next();
                Future<VersionableQueryRecord> future = futureItr.next();
                if (future == null) {
                    continue;
                }
                try {
                    VersionableQueryRecord vqr = getValue(future);
                    // A record stored for this key by an earlier pass is compared with the new
                    // one. A null against a non-null, or a different stateId, is an error, while
                    // equal stateIds just drop the key without storing again.
                    VersionableQueryRecord previouslyFetched = resultMap.get(key);
                    boolean mismatch = false;
                    if (vqr == null) {
                        if (previouslyFetched != null) {
                            mismatch = true;
                        }
                    }
                    else if (previouslyFetched != null){
                        // Here because we got a value from both results, we check to make
                        // sure the stateId matched the expected stateId
                        if (previouslyFetched.stateId.equals(vqr.stateId)) {
                            stillNeeded.remove(key);
                            continue;
                        }
                        else {
                            mismatch = true;
                        }
                    }
                    if (mismatch) {
                        InternalRepositoryException ire = new InternalRepositoryException("Expected the same state to be returned both times.\n" +
                        		"  first="+previouslyFetched.stateId + "\n" +
                        		"  second=" + (vqr == null ? null : vqr.stateId));
                        logger.error(LogMessageUtil.getIREMessage(), ire);
                        throw ire;
                    }
                    // A null result is stored too, so an id with no record ends up as null in the
                    // returned array rather than being retried.
                    resultMap.put(key, vqr);
                    stillNeeded.remove(key);
                }
                catch (CancellationException e) {
                    future = null;
                }
            }
        }

        // Fills the array by position from stateIds, so duplicate ids each get the same record,
        // and the result has the same length and order as the input.
        int resultIndex = 0;
        VersionableQueryRecord[] result = new VersionableQueryRecord[stateIds.length];
        for (UUID stateId : stateIds) {
            result[resultIndex++] = resultMap.get(stateId);
        }
        return result;
	}

}
