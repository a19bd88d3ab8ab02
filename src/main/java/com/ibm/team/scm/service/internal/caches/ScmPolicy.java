/*
 * Gives cache policies shared bookkeeping: it counts cache events and tracks estimated value sizes
 * through a counter service. The constructor makes one summary counter per event under a fixed
 * group, named by cacheName. Hits and misses also bump a detail counter in the group cacheName
 * plus " Details", named by getNameForKey, which subclasses may override. computeExtraInfo
 * measures a value, and extraInfoChanged moves that size in and out of a range counter. With a
 * null counter service, every counting method does nothing.
 */
package com.ibm.team.scm.service.internal.caches;

import com.ibm.team.repository.common.internal.util.ObjectSizer;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

public abstract class ScmPolicy<K, I, V, C> implements TransactionalCache.Policy<K, I, V, C, Long> {
	
	private final ICounterService counterService;
	private final IScalarCounter cacheAddedCounter;
	private final IScalarCounter cacheAutoUpdatedCounter;
	private final IScalarCounter cacheHitCounter;
	private final IScalarCounter cacheInvalidatedCounter;
	private final IScalarCounter cacheMissCounter;
	private final String cacheName;
	/**
	 * Detail group name; for example, cacheName "owners" gives "owners Details".
	 */
	private final String DETAILS_GROUP;	
	private static final String SUMMARY_GROUP = "Item Cache Summary"; //$NON-NLS-1$
	

	static final String DETAILS = " Details"; //$NON-NLS-1$
	static final String ADDED = "added"; //$NON-NLS-1$
	static final String AUTOUPDATED = "autoUpdated"; //$NON-NLS-1$
	static final String MISSES = "misses"; //$NON-NLS-1$
	static final String HITS = "hits"; //$NON-NLS-1$
	static final String INVALIDATED = "invalidated"; //$NON-NLS-1$
	static final String ESTIMATED_SIZE = "estimated size"; //$NON-NLS-1$

		
	public ScmPolicy(ICounterService counterSvc, String cacheName){
		this.cacheName = cacheName;
		DETAILS_GROUP = cacheName + DETAILS;
		counterService = counterSvc;
		cacheAddedCounter = createScalarCounter(ADDED);
		cacheAutoUpdatedCounter = createScalarCounter(AUTOUPDATED);
		cacheHitCounter = createScalarCounter(HITS);
		cacheInvalidatedCounter = createScalarCounter(INVALIDATED);
		cacheMissCounter = createScalarCounter(MISSES);
	}
	
	/**
	 * Returns null without a counter service, and incrementCounter then treats that counter as a
	 * no-op.
	 */
	private IScalarCounter createScalarCounter(String facetName){
		if (counterService == null)
			return null;
		return counterService.createScalarCounter(SUMMARY_GROUP, cacheName, facetName);
	}
	
	/**
	 * A null value has no size; otherwise the ObjectSizer estimate of the value is returned as a
	 * Long.
	 */
	public Long computeExtraInfo(K key, V value)  {
		if (value == null) {
			return null;
		}
		long size = ObjectSizer.getSize(value);
		return Long.valueOf(size);
	}

	public void cacheInvalidated(K key) {
		incrementCounter(cacheInvalidatedCounter,1);
	}
	
	public void cacheMiss(K key) {
		incrementCounter(cacheMissCounter,1);
		// The detail counter is looked up on each call through getNameForKey instead of being kept
		// in a field, so a subclass can split counts by key.
		IScalarCounter cacheMissCounterForType = createScalarCounterForType(key, MISSES);
		incrementCounter(cacheMissCounterForType,1);
	}
	
	public void cacheHit(K key) {
		incrementCounter(cacheHitCounter,1);
		IScalarCounter cacheHitCounterForType = createScalarCounterForType(key,HITS);
		incrementCounter(cacheHitCounterForType,1);
	}
	
	private IScalarCounter createScalarCounterForType(K key, String facetName){
		if (counterService == null)
			return null;
		
		String name = getNameForKey(key);
		return counterService.createScalarCounter(DETAILS_GROUP, name, facetName);
	}
	
	public void cacheAdded(K key) {
		incrementCounter(cacheAddedCounter,1);
	}
	
	private void incrementCounter(IScalarCounter counter, int count){
		if (counterService == null)
			return;
		if(counter == null)
			return;
		counterService.incrementCounter(counter, count);
	}
	
	public void cacheAutoUpdated(K key) {
		incrementCounter(cacheAutoUpdatedCounter,1);
	}

	/**
	 * The old size is subtracted before the new one is added, so the counter keeps a running
	 * total: old 120 and new 200 give -120 then +200, a net +80. A null on either side skips that
	 * step.
	 */
	public void extraInfoChanged(K key, Long oldExtraInfo, Long newExtraInfo) {
		IRangeCounter cacheCounter = createRangeCounterForType(key);
		if(cacheCounter == null)
			return;
		if (oldExtraInfo != null) {
			long size = oldExtraInfo.longValue();
			counterService.updateCounter(cacheCounter, -size);
		}
		if(newExtraInfo != null) {
			long size = newExtraInfo.longValue();
			counterService.updateCounter(cacheCounter, size);
		}
	}
	
	private IRangeCounter createRangeCounterForType(K key){
		if (counterService == null)
			return null;
		String name = getNameForKey(key);
		return counterService.createRangeCounter(DETAILS_GROUP, name,ESTIMATED_SIZE);
	}

	/**
	 * By default every key maps to the cache name, so detail counters carry the summary name but
	 * sit in the detail group.
	 */
	protected String getNameForKey(K key){
		return cacheName;
	}

}
