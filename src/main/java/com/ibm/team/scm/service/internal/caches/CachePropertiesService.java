/*
 * Keeps a registry of named SCM caches and decides whether each one is enabled. When the system
 * property com.ibm.team.scm.caches.use.properties is true, the config property "<name>.enabled"
 * decides; otherwise caches are enabled only when the server is not in a cluster. Registration
 * sets a cache's initial state. Activation, and configuration changes in property mode, recompute
 * every value and apply them on a background thread, and an update counter discards stale runs.
 * clearCaches forwards the transaction status to every cache still reachable.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.ITransactionStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;

public class CachePropertiesService extends AbstractService implements ICachePropertiesService {
    /**
     * Registered names must start with this prefix. The remainder becomes the map key and the base
     * of the property name.
     */
    private static final String CACHE_NAME_PREFIX = "com.ibm.team.scm."; //$NON-NLS-1$
    /**
     * Weak references, so the registry does not keep caches alive; cleared entries are pruned in
     * initializeCache. All access synchronizes on the map itself.
     */
    private final HashMap<String, WeakReference<TransactionalCacheWrapper<?,?,?,?,?>>> cacheMap;
    /**
     * Incremented by each updateValues call; also the lock that serializes initializeCache runs.
     */
    private final AtomicInteger lastUpdate = new AtomicInteger();
    /**
     * Volatile because service callbacks set and clear it while the background update thread reads
     * it.
     */
    private volatile IInternalPrimitiveTransactionService txnSvc;
    /**
     * Read once at class load; later changes to the system property have no effect.
     */
    private static final boolean USE_PROPERTIES=Boolean.parseBoolean(System.getProperty("com.ibm.team.scm.caches.use.properties", "false")); //$NON-NLS-1$ //$NON-NLS-2$
    
    public CachePropertiesService() {
        this.cacheMap = new HashMap<String, WeakReference<TransactionalCacheWrapper<?,?,?,?,?>>>();
    }
    
    @Override
    protected void activate() {
        super.activate();
        // Get initial property values
        updateValues();
    }
    @Override
    protected void optionalServiceAcquired(String serviceName, Object service) {
        super.optionalServiceAcquired(serviceName, service);
        // Every acquired optional service is cast to the transaction service, and any release
        // clears it.
        this.txnSvc = (IInternalPrimitiveTransactionService) service;
    }
    
    @Override
    protected void optionalServiceReleased(String serviceName, Object service) {
        super.optionalServiceReleased(serviceName, service);
        this.txnSvc = null;
    }
    
    @Override
    protected void configurationChanged() {
        super.configurationChanged();
        // When configuration changed: get new property values
        if (USE_PROPERTIES) {
            updateValues();
        }
    }
    
    @Override
    protected void deactivate() {
        super.deactivate();
        // Only the registry is cleared; the caches keep their last enabled state.
        synchronized (cacheMap) {
            cacheMap.clear();
        }
    }
    
    private void updateValues() {
        // get snapshot of cache map
        final int updateNum = lastUpdate.incrementAndGet();
        final HashMap<String, WeakReference<TransactionalCacheWrapper<?,?,?,?,?>>> copy;
        
        synchronized (cacheMap) {
            if (cacheMap.isEmpty()) {
                return; // Nothing to do
            }
            // A copy, so the background thread can iterate without holding the lock while
            // registrations continue.
            copy = new HashMap<String, WeakReference<TransactionalCacheWrapper<?,?,?,?,?>>>(cacheMap);
        }
        // from properties, get the property values that the caches can use to update themselves
        final HashMap<String,Boolean> values = getProperties(copy);
        final Log log = getLog();

        Thread t = new Thread() {
            public void run() {
                try {
                    // Read once. If no transaction service is present, the update is skipped and
                    // caches keep their previous state.
                    final IInternalPrimitiveTransactionService txn = txnSvc;
                    if (txn == null) {
                        return; // Nothing to do
                    }
                    // We grab the exclusive lock so that we don't have other threads stomping
                    if (USE_PROPERTIES) {
                        txn.runExclusive(new IRepositoryRunnable<Object>() {
                            
                            @Override
                            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                                initializeCache(updateNum, copy, values);
                                return null;
                            }
                        });
                    } else {
                        initializeCache(updateNum, copy, values);
                    }
                } catch (Throwable t) {
                    log.error("Failed to update maps", t); //$NON-NLS-1$
                }
            }
        };
        t.start();
    }
    private HashMap<String, Boolean> getProperties(
            HashMap<String, WeakReference<TransactionalCacheWrapper<?, ?, ?, ?, ?>>> copy) {
        HashMap<String, Boolean> values = new HashMap<String, Boolean>(copy.size()*4/3);
        for (String name : copy.keySet()) {
            values.put(name, isCacheEnabled(name));
        }
        return values;
    }
    
    private Boolean isCacheEnabled(String name) {
        if (USE_PROPERTIES) {
            // For example, a cache registered as "com.ibm.team.scm.foo" reads "foo.enabled";
            // getProperty treats a null result as an unknown cache.
            return getBooleanConfigProperty(name + ".enabled"); //$NON-NLS-1$
        } else {
            // Caches are disabled when the servers are clustered, enabled otherwise.
            IDistributedDataService dataService = getService(IDistributedDataService.class);
            // In a cluster every cache is disabled.
            if (dataService.isInCluster()) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        }
    }

    private Boolean getProperty(String name) {
        Boolean value = isCacheEnabled(name);
        if (value == null) {
            throw new IllegalArgumentException("Unknown cache " + name); //$NON-NLS-1$
        }
        return value;
    }

    @Override
    public void registerCache(String name, TransactionalCacheWrapper<?, ?, ?, ?, ?> cache) throws TeamRepositoryException {
        // A name without the prefix is rejected before anything is stored.
        if (!name.startsWith(CACHE_NAME_PREFIX)) {
            throw new IllegalArgumentException(name);
        }
        name = name.substring(CACHE_NAME_PREFIX.length());
        // The value is resolved before the entry is stored, so an unknown name leaves the map
        // unchanged. A duplicate name replaces the earlier reference.
        Boolean value = getProperty(name);
        
        synchronized (cacheMap) {
            cacheMap.put(name, new WeakReference<TransactionalCacheWrapper<?,?,?,?,?>>(cache));
        }
        cache.setEnabled(value);
    }

    @Override
    public void clearCaches(ITransactionStatus status) throws TeamRepositoryException {
        // References are copied under the lock, and the caches are cleared outside it.
        ArrayList<WeakReference<TransactionalCacheWrapper<?,?,?,?,?>>> wrappers = new ArrayList<WeakReference<TransactionalCacheWrapper<?,?,?,?,?>>>();
        synchronized (cacheMap) {
            wrappers.addAll(cacheMap.values());
        }
            for (WeakReference<TransactionalCacheWrapper<?, ?, ?, ?, ?>> w : wrappers) {
            TransactionalCacheWrapper<?, ?, ?, ?, ?> c = w.get();
            // Caches that have already been garbage-collected are skipped.
            if (c != null) {
                c.clearCache(status);
            }
        }
    }

    private void initializeCache(int updateNum,
            HashMap<String, WeakReference<TransactionalCacheWrapper<?, ?, ?, ?, ?>>> copy,
            HashMap<String, Boolean> values) throws TeamRepositoryException {
        // Lock so that we don't have other initialization threads overwriting our properties.
        synchronized (lastUpdate) {
            // What we want to avoid is an older thread ( T1 say ) obtaining an initialization lock
            // after a newer thread (T2 say) which updated the configuration. Without this
            // check, T1 might assign outdated values to a cache
            if (lastUpdate.get() != updateNum) {
                return;
            }
            for (Map.Entry<String, WeakReference<TransactionalCacheWrapper<?, ?, ?, ?, ?>>> e : copy.entrySet()) {
                WeakReference<TransactionalCacheWrapper<?, ?, ?, ?, ?>> ref = e.getValue();
                TransactionalCacheWrapper<?, ?, ?, ?, ?> cache = ref.get();
                String name = e.getKey();
                if (cache == null) {
                    synchronized (cacheMap) {
                        // Double check so that we don't remove a newly registered cache
                        if (cacheMap.get(name) == ref) {
                            cacheMap.remove(name);
                        }
                    }
                } else {
                    cache.setEnabled(values.get(name));
                }
            }
        }
    }
}
