/*
 * Caches what is known about one configuration's state selections: per item, per parent folder and
 * as a complete set. PartialConfiguration answers every call for a configuration with no
 * selections by itself. Otherwise it delegates to a ResultCache held through a soft reference, and
 * builds a new empty one when the collector clears it. ResultCache keeps three stores, each value
 * behind its own soft reference, and a null result means the data is not known, not that it is
 * empty. Remembered selections are checked against whatever is already cached, locked against
 * change by an adapter, and handed out as shared instances.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * Represents a partially known configuration whose state selections are cached in soft references.
 * 
 */
public class PartialConfiguration {

	/**
	 * numSelections is the total number of selections in the configuration. Zero marks it empty,
	 * which the methods below answer without touching the cache, and
	 * rememberStateSelectionsForAllItems requires exactly this many. A null configuration is
	 * rejected because its item id becomes the cache id.
	 */
	public PartialConfiguration(ConfigurationHandle configuration, long numSelections, Log systemErrorLog) {
		if(configuration == null)
			throw new IllegalArgumentException("configuration == null"); //$NON-NLS-1$
		this.systemErrorLog = systemErrorLog;
		this.configuration= configuration;
		this.numSelections = numSelections;
		this.ref2ResultCache = new SoftReference<ResultCache>(new ResultCache(configuration.getItemId(), systemErrorLog));
	}

	public ConfigurationHandle getConfiguration() {
		return configuration;
	}

	public long numSelections() {
		return numSelections;
	}

	/**
	 * For an empty configuration every item gets a synthesized selection without a state.
	 * Otherwise the cache answers, and null means the item's selection is not cached yet.
	 */
	public StateSelection lookupStateSelectionForItem(IVersionableHandle item) {
		if(numSelections == 0)
			return makeMissingSelection(item);
		
		return getResultCache().lookupStateSelection(item);
	}
	
	/**
	 * The result carries a new handle built from the caller's and the configuration id as its
	 * internal id, and leaves its state unset.
	 */
	private StateSelection makeMissingSelection(IVersionableHandle handle) {
		StateSelection ss = ScmFactory.eINSTANCE.createStateSelection();
		handle = SCMItemUtil.newVersionableHandle(handle, false);
		ss.setItem(handle);
		ss.setInternalId(configuration.getItemId());
		return ss;
	}

	/**
	 * Only folders can have children, so anything else gets an empty list. For a folder, null
	 * means its children are not cached.
	 */
	public Collection<StateSelection> lookupStateSelectionsForChildrenOfItem(IVersionableHandle item) {
		if(numSelections == 0 || !(item instanceof IFolderHandle)) {
			return Collections.emptyList();
		}
		
		return getResultCache().lookupChildren(item.getItemId());
	}

	public Collection<StateSelection> lookupStateSelectionsForItemsWithoutParents() throws InternalRepositoryException {
		if(numSelections == 0) {
			return Collections.emptyList();
		}
		
		// A null parent id is the cache key for the items that have no parent.
		return getResultCache().lookupChildren(null);
	}

	/**
	 * Returns null when the full set was never remembered or has been collected.
	 */
	public Map<UUID, StateSelection> lookupStateSelectionsForAllItems() throws InternalRepositoryException {
		if(numSelections == 0) {
			return Collections.emptyMap();
		}
		
		return getResultCache().lookupAllItems();
	}

	public void rememberStateSelection(StateSelection ss) {
		// An empty configuration stores nothing, but a selection carrying a state or a lock
		// contradicts it and is rejected.
		if(numSelections == 0) {
			if(ss.getState() != null || ss.getLockedBy() != null)
				throw new IllegalArgumentException();
			return;
		}
		
		getResultCache().rememberStateSelection(ss);
	}

	public void rememberChildren(IVersionableHandle parent, Collection<StateSelection> selections) {
		// Nothing is stored for a non-folder or an empty configuration, so a non-empty child list
		// for one is rejected.
		if(!(parent instanceof IFolderHandle) || numSelections == 0) {
			if(!selections.isEmpty())
				throw new IllegalArgumentException();
			return;
		}
		
		getResultCache().rememberChildren(parent.getItemId(), selections);
	}

	public void rememberStateSelectionsForItemsWithoutParents(Collection<StateSelection> selections) {
		if(numSelections == 0) {
			if(!selections.isEmpty())
				throw new IllegalArgumentException();
			return;
		}
		
		getResultCache().rememberChildren(null, selections);
	}

	public void rememberStateSelectionsForAllItems(Collection<StateSelection> selections) {
		// The list must match the declared count: with numSelections 3, a list of 2 throws before
		// anything is cached.
		if(selections.size() != numSelections)
			throw new IllegalArgumentException();
		
		if(numSelections == 0) {
			return;
		}
		
		getResultCache().rememberAllItems(selections);
	}
	
	/**
	 * The soft reference may be cleared under memory pressure. A new empty cache then replaces it,
	 * so lookups return null until data is remembered again.
	 */
	private ResultCache getResultCache() {
		ResultCache resultCache = ref2ResultCache.get();
		if (resultCache == null) {
			resultCache= new ResultCache(configuration.getItemId(), systemErrorLog);
			ref2ResultCache= new SoftReference<ResultCache>(resultCache);
		}
		return resultCache;
	}

	/**
	 * Each store stays null until first used or after trimAfterOOME, and each value is held softly
	 * so the collector can reclaim it on its own.
	 */
	static class ResultCache {

		public ResultCache(UUID configId, Log systemErrorLog) {
			this.configId = configId;
			this.systemErrorLog = systemErrorLog;
		}
		
		/**
		 * Drops all three stores so their memory can be reclaimed; later lookups report nothing
		 * known.
		 */
		private void trimAfterOOME() {
			this.itemId2StateSelection = null;
			this.itemId2Children = null;
			this.fullConfiguration = null;
		}
		
		// Cached selections are shared, so any attempt to modify them is rejected
		private Adapter listener = new AdapterImpl() {
			public void notifyChanged(Notification msg) {
				throw new UnsupportedOperationException();
			}
		};
		
		private final UUID configId;
		private final Log systemErrorLog;
		/**
		 * Per-item selections, consulted before the full set and discarded once the full set is
		 * remembered.
		 */
		private Map<UUID, SoftReference<StateSelection>> itemId2StateSelection;
		/**
		 * Child lists keyed by parent folder id; the null key holds the parentless items.
		 */
		private Map<UUID, SoftReference<Collection<StateSelection>>> itemId2Children;
		/**
		 * Every selection of the configuration keyed by item id, set only by rememberAllItems.
		 */
		private SoftReference<Map<UUID, StateSelection>> fullConfiguration;
		
		StateSelection lookupStateSelection(IVersionableHandle item) {
			UUID itemId = item.getItemId();
			// A cleared reference is removed so the map keeps no stale keys.
			if(itemId2StateSelection != null) {
				SoftReference<StateSelection> ref = itemId2StateSelection.get(itemId);
				if(ref != null) {
					StateSelection ss = ref.get();
					if(ss != null)
						return ss;
					itemId2StateSelection.remove(itemId);
				}
			}
			// Once the full set is known, an item absent from it is outside the configuration, so
			// a stateless selection using the caller's handle is returned instead of null.
			Map<UUID, StateSelection> full = lookupAllItems();
			if(full != null) {
				StateSelection ss = full.get(itemId);
				if(ss == null) {
					ss = ScmFactory.eINSTANCE.createStateSelection();
					ss.setItem(item);
					ss.setInternalId(configId);
				}
				return ss;
			}
			return null;
		}

		StateSelection rememberStateSelection(StateSelection ss) {
			IVersionableHandle item = ss.getItem();
			UUID itemId = item.getItemId();
			// A cached selection wins, and so does the stateless one synthesized when the full set
			// is known. The new selection must match it field by field, and the cached instance is
			// returned so that all callers share it. For example, remembering a selection with a
			// state for an item absent from the full set throws.
			StateSelection existing = lookupStateSelection(item);
			if(existing != null) {
				ensureEqual(existing, ss);
				ss = existing;
			} else {
				((EObject)ss).eAdapters().add(listener);
				ss.getItem().protect();
				
				SoftReference<StateSelection> ref = new SoftReference<StateSelection>(ss);
				if(itemId2StateSelection == null)
					itemId2StateSelection = new HashMap<UUID, SoftReference<StateSelection>>();
				itemId2StateSelection.put(itemId, ref);
			}
			return ss;
		}

		Collection<StateSelection> lookupChildren(UUID parentId) {
			if(itemId2Children != null) {
				SoftReference<Collection<StateSelection>> ref = itemId2Children.get(parentId);
				if(ref != null) {
					Collection<StateSelection> children = ref.get();
					if(children != null)
						return children;
					itemId2Children.remove(parentId);
				}
			}
			return null;
		}

		Collection<StateSelection> rememberChildren(UUID parentId, Collection<StateSelection> children) {
			try {
				Collection<StateSelection> output;
				// Null means this parent's children are unknown, so the list is built and stored.
				// Otherwise the new list must match the cached one.
				Collection<StateSelection> knownChildren = lookupChildren(parentId);
				if(knownChildren == null) {
					output = new ArrayList<StateSelection>(children.size());
					// A capacity of 4/3 of the size fits the default 0.75 load factor; for
					// example, 30 children give 40 slots.
					Set<UUID> childSet = new HashSet<UUID>(children.size() * 4 / 3);
					for(StateSelection ss : children) {
						// Each child goes through rememberStateSelection, so the list holds the
						// shared cached instances and any conflict with a cached item throws.
						ss = rememberStateSelection(ss);
						output.add(ss);
						if(!childSet.add(ss.getItem().getItemId()))
							throw new IllegalArgumentException(getDesc(ss) + " appears multiple times in the children list"); //$NON-NLS-1$
					
						// Every child must name this parent, or no parent when the list holds the
						// parentless items.
						if(parentId == null) {
							if(ss.getParent() != null)
								throw new IllegalArgumentException(getDesc(ss));
						} else {
							if(!parentId.equals(ss.getParent()))
								throw new IllegalArgumentException(getDesc(ss));
						}
					}
					childSet = null;
					// The stored list is unmodifiable because it is handed to every later caller.
					output = Collections.unmodifiableCollection(output);
					SoftReference<Collection<StateSelection>> ref = new SoftReference<Collection<StateSelection>>(output);
					if(itemId2Children == null)
						itemId2Children = new HashMap<UUID, SoftReference<Collection<StateSelection>>>();
					itemId2Children.put(parentId, ref);
				} else {
					// Order is not compared; both lists are matched by item id.
					ensureEqual(children, knownChildren, systemErrorLog);
					output = knownChildren;
				}
				return output;
			} catch(OutOfMemoryError e) {
				// On running out of memory every store is dropped, and the caller's list is
				// returned without being cached.
				trimAfterOOME();
				return children;
			}
		}

		public Map<UUID, StateSelection> lookupAllItems() {
			Map<UUID, StateSelection> full;
			if(fullConfiguration == null)
				return null;
			
			full = fullConfiguration.get();
			// A collected map resets the field so later calls see null at once.
			if(full == null)
				fullConfiguration = null;
			return full;
		}

		public Map<UUID, StateSelection> rememberAllItems(Collection<StateSelection> selections) {
			try {
				Map<UUID, StateSelection> allKnown = lookupAllItems();
				if(allKnown != null) {
					ensureEqual(allKnown, selections, systemErrorLog);
					return allKnown;
				}
					
				// Sized for the default 0.75 load factor: 3 selections give an initial capacity of
				// 4.
				Map<UUID, StateSelection> allSelections = new HashMap<UUID, StateSelection>((int)(selections.size() / .75));
				StateSelection sel;
				StateSelection existing;
				for(Iterator iterator = selections.iterator(); iterator.hasNext();) {
					sel = (StateSelection)iterator.next();
					// The full set is not known at this point, so only the per-item store is
					// checked. The new instance is kept even when a cached one matches it.
					existing = lookupStateSelection(sel.getItem());
					if(existing != null) {
						ensureEqual(existing, sel);
					}
					((EObject)sel).eAdapters().add(listener);
					sel.getItem().protect();
					
					// A second selection for the same item id is logged and rejected as an
					// IllegalStateException.
					if(allSelections.put(sel.getItem().getItemId(), sel) != null) {
						IllegalStateException ise = new IllegalStateException("The item " + sel.getItem().getItemId() + " appears multiple times in the list"); //$NON-NLS-1$ //$NON-NLS-2$
						systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
						throw ise;
					}
				}

				Map<UUID, StateSelection> result = Collections.unmodifiableMap(allSelections);
				// Every cached child list must agree with the new full set. A child missing from
				// it or differing from it throws, and lists already collected are removed.
				if(itemId2Children != null) {
					Map.Entry<UUID, SoftReference<Collection<StateSelection>>> e;
					for(Iterator<Map.Entry<UUID, SoftReference<Collection<StateSelection>>>> it = itemId2Children.entrySet().iterator(); it.hasNext();) {
						e = it.next();
						SoftReference<Collection<StateSelection>> ref = e.getValue();
						Collection<StateSelection> children = ref.get();
						if(children == null) {
							it.remove();
						} else {
							for(StateSelection sel2 : children) {
								ensureEqual(sel2, result.get(sel2.getItem().getItemId()));
							}
						}
					}
				}
				
				fullConfiguration = new SoftReference<Map<UUID, StateSelection>>(result);
				// Per-item entries are dropped because lookupStateSelection falls back to the full
				// map, which now covers every item.
				itemId2StateSelection = null;
				return result;
			} catch(OutOfMemoryError e) {
				// Drops every store and returns null, leaving the full set unknown.
				trimAfterOOME();
				return null;
			}
		}
		
		/**
		 * Indexes the first list by item id, rejecting duplicates with a logged
		 * IllegalStateException, then compares through the map overload.
		 */
		private static void ensureEqual(Collection<StateSelection> sels1, Collection<StateSelection> sels2, Log systemErrorLog) {
			Map<UUID, StateSelection> sels1Map = new HashMap<UUID, StateSelection>(sels1.size() * 4 / 3);
			StateSelection sel;
			for(Iterator iterator = sels1.iterator(); iterator.hasNext();) {
				sel = (StateSelection)iterator.next();
				if(sels1Map.put(sel.getItem().getItemId(), sel) != null) {
					IllegalStateException ise = new IllegalStateException("The child " + sel.getItem().getItemId() + " appears multiple times in the list"); //$NON-NLS-1$ //$NON-NLS-2$
					systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
			}
			ensureEqual(sels1Map, sels2, systemErrorLog);
		}
		
		private static void ensureEqual(Map<UUID, StateSelection> sels1, Collection<StateSelection> sels2, Log systemErrorLog) {
			// Each element of sels2 must have a matching entry in sels1; a missing one reaches
			// ensureEqual as null and throws.
			for(StateSelection sel2 : sels2) {
				ensureEqual(sels1.get(sel2.getItem().getItemId()), sel2);
			}
			// With unequal sizes the second list is indexed to find the cause. A duplicate in it
			// raises IllegalStateException, and an item of sels1 missing from it raises
			// IllegalArgumentException. For example, sels1 {A, B, C} and sels2 {A, B} pass the
			// first loop, then C maps to null and throws.
			if(sels1.size() != sels2.size()) {
				Map<UUID, StateSelection> sels2Map = new HashMap<UUID, StateSelection>(sels2.size() * 4 / 3);
				StateSelection sel;
				for(Iterator iterator = sels2.iterator(); iterator.hasNext();) {
					sel = (StateSelection)iterator.next();
					if(sels2Map.put(sel.getItem().getItemId(), sel) != null) {
						IllegalStateException ise = new IllegalStateException("The item " + sel.getItem().getItemId() + " appears multiple times in the list"); //$NON-NLS-1$ //$NON-NLS-2$
						systemErrorLog.error(LogMessageUtil.getISEMessage(), ise);
						throw ise;
					}
				}
				
				for(StateSelection sel1 : sels1.values()) {
					ensureEqual(sel1, sels2Map.get(sel1.getItem().getItemId()));
				}
				
				throw new IllegalStateException("Should never reach here"); //$NON-NLS-1$
			}
		}

		/**
		 * Identical instances pass at once, and a null on one side throws with a description of
		 * the other. Otherwise item id, state, name, parent, internal id, lock owner and override
		 * flag must all agree.
		 */
		private static void ensureEqual(StateSelection sel1, StateSelection sel2) {
			if(sel1 == sel2)
				return;
			
			if(sel1 == null)
				throw new IllegalArgumentException(getDesc(sel2));
			
			if(sel2 == null)
				throw new IllegalArgumentException(getDesc(sel1));
			
			if(!sel1.getItem().sameItemId(sel2.getItem()))
				throw new IllegalArgumentException(getDesc(sel1) + " != " + getDesc(sel2)); //$NON-NLS-1$
			
			if(!eq(sel1.getState(), sel2.getState()))
				throw new IllegalArgumentException(getDesc(sel1) + " != " + getDesc(sel2)); //$NON-NLS-1$
			
			if(!eq(sel1.getName(), sel2.getName()))
				throw new IllegalArgumentException(getDesc(sel1) + " != " + getDesc(sel2)); //$NON-NLS-1$
			
			if(!eq(sel1.getParent(), sel2.getParent()))
				throw new IllegalArgumentException(getDesc(sel1) + " != " + getDesc(sel2)); //$NON-NLS-1$
			
			if(!eq(sel1.getInternalId(), sel2.getInternalId()))
				throw new IllegalArgumentException(getDesc(sel1) + " != " + getDesc(sel2)); //$NON-NLS-1$
			
			if(!eq(sel1.getLockedBy(), sel2.getLockedBy()))
				throw new IllegalArgumentException(getDesc(sel1) + " != " + getDesc(sel2)); //$NON-NLS-1$
			
			if(sel1.isOverride() != sel2.isOverride())
				throw new IllegalArgumentException(getDesc(sel1) + " != " + getDesc(sel2)); //$NON-NLS-1$
		}
		
		/**
		 * Null-safe equality: two nulls are equal, a single null is not.
		 */
		private static boolean eq(Object o1, Object o2) {
			if(o1 == o2)
				return true;
			
			if(o1 == null || o2 == null)
				return false;
			
			return o1.equals(o2);
		}
		
		/**
		 * Builds the text used in exception messages; getIdStr prints a null id as "null".
		 */
		private static String getDesc(StateSelection sel) {
			return 
				sel.getItem().getItemType() + ": " + sel.getItem().getItemId().getUuidValue() + //$NON-NLS-1$
				", state: " + getIdStr(sel.getState()) + //$NON-NLS-1$
				", name: " + sel.getName() + //$NON-NLS-1$
				", parent: " + getIdStr(sel.getParent()) + //$NON-NLS-1$
				", internal id: " + getIdStr(sel.getInternalId()) + //$NON-NLS-1$ 
				", override: " + sel.isOverride(); //$NON-NLS-1$
		}
	
		private static String getIdStr(UUID id) {
			if(id == null)
				return "null"; //$NON-NLS-1$
			return id.getUuidValue();
		}
	}

	/**
	 * Replaced by getResultCache whenever its referent has been collected.
	 */
	private SoftReference<ResultCache> ref2ResultCache;
	private final ConfigurationHandle configuration;
	private final long numSelections;
	private final Log systemErrorLog;
		
}
