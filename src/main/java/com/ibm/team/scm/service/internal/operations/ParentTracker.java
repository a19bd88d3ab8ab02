/*
 * Keeps an in-memory tree of items: each item's parent and entry name, plus for each parent a map
 * from entry name to the child ids under that name and an inverse map from child id to name.
 * updateParentsAndNames is the only mutator and keeps all four maps in step, logging and throwing
 * IllegalStateException when the stored name indexes disagree with an item's recorded parent and
 * name. The copy constructor deep-copies the nested collections so two trackers can change
 * independently. cycleCheck walks parent links to detect loops, filling a caller-supplied set of
 * items already known to reach the root.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.service.internal.LogMessageUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class ParentTracker {
    
	/**
	 * Item id to parent id; a null parent is stored as such, so the item still appears in ids().
	 */
	private Map<UUID, UUID> parents;
    private Map<UUID, String> names;
	/**
	 * Parent id to entry name to children; a set is kept because several children may share a
	 * name.
	 */
	private Map<UUID, Map<String, Set<UUID>>> entries;
	/**
	 * Parent id to child id to entry name, the reverse of entries.
	 */
	private Map<UUID, Map<UUID, String>> inverseEntries;
	private final Log log;

	public ParentTracker(int estimatedSize, Log log) {
		this.parents = new HashMap<UUID, UUID>(estimatedSize);
		this.entries = new HashMap<UUID, Map<String,Set<UUID>>>(estimatedSize);
		this.inverseEntries = new HashMap<UUID, Map<UUID,String>>(estimatedSize);
		this.names = new HashMap<UUID, String>(estimatedSize);
		this.log = log;
	}

	/**
	 * Inner maps and sets are copied so later updates on either tracker do not show in the other;
	 * UUID and String values are shared.
	 */
	public ParentTracker(ParentTracker other, Log log) {
		this(other.names.size(), log);
		this.parents.putAll(other.parents);
		for (UUID key : other.entries.keySet()) {
			Map<String, Set<UUID>> toClone = other.entries.get(key);
			Map<String, Set<UUID>> clone = new HashMap<String, Set<UUID>>(toClone.size());
			for (Map.Entry<String, Set<UUID>> e : toClone.entrySet()) {
				clone.put(e.getKey(), new HashSet<UUID>(e.getValue()));
			}
			this.entries.put(key, clone);
		}
		for (UUID key : other.inverseEntries.keySet()) {
			Map<UUID, String> clone = new HashMap<UUID, String>(other.inverseEntries.get(key));
			this.inverseEntries.put(key, clone);
		}
		this.names.putAll(other.names);
	}

	/**
	 * Unlinks the item from its old parent's maps before linking it under the new parent, so
	 * calling it again with the same parent and name leaves the maps unchanged.
	 */
	public void updateParentsAndNames(UUID itemId, UUID parent, String name) {
		UUID oldParent = parents.get(itemId);
		String oldName = names.get(itemId);

		if(oldParent != null) {
			Map<String, Set<UUID>> oldEntryMap = entries.get(oldParent);
			Map<UUID, String> oldInverseMap = inverseEntries.get(oldParent);
			
			if(oldEntryMap != null) {
				Set<UUID> value = oldEntryMap.get(oldName);
				// The old name must map to this item under the old parent; any other state means
				// the indexes have diverged.
				if(value == null || !value.contains(itemId)) {
					IllegalStateException ise = new IllegalStateException("Entry for " + name + " has unexpected item id " + value + " expected " + itemId);
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
				if(value != null) {
					value.remove(itemId);
				}
				// Names whose set becomes empty are dropped so getEntryNames and getChildren list
				// only names with children.
				if(value.isEmpty()) {
					oldEntryMap.remove(oldName);
				}
			}
			
			if(oldInverseMap != null) {
				String value = oldInverseMap.remove(itemId);
				if(value == null || !value.equals(oldName)) {
					IllegalStateException ise = new IllegalStateException("Entry for " + itemId + " has unexpected old name" + value + " expected " + oldName);
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
			}
		}
		
		this.parents.put(itemId, parent);
		this.names.put(itemId, name);
		
		// An item moved to a null parent keeps its name but appears under no parent.
		if(parent != null) {
			Map<String, Set<UUID>> entryMap = entries.get(parent);
			if(entryMap == null) {
				entryMap = new HashMap<String, Set<UUID>>();
				entries.put(parent, entryMap);
			}
			
			Set<UUID> items = entryMap.get(name);
			if(items == null) {
    			items = new HashSet<UUID>();
    			entryMap.put(name, items);
			}
			
			items.add(itemId);
			
			Map<UUID, String> inverseMap = inverseEntries.get(parent);
			if(inverseMap == null) {
			    inverseMap = new HashMap<UUID, String>();
			    inverseEntries.put(parent, inverseMap);
			}
			inverseMap.put(itemId, name);
		}
	}

	public UUID getParent(UUID childId) {
		return parents.get(childId);
	}

	/**
	 * Returns a copy, so the caller may change it freely.
	 */
	public Set<UUID> ids() {
		return new HashSet<UUID>(parents.keySet());
	}

	/**
	 * Unions the per-name sets into a new set, so children sharing a name appear once each.
	 */
	public Set<UUID> getChildren(UUID parentId) {
		Map<String, Set<UUID>> e = entries.get(parentId);
		if(e != null) {
			Set<UUID> children = new HashSet<UUID>();

			for(Set<UUID> s : e.values()) {
				children.addAll(s);
			}
			
			return children;
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Returns the internal key set itself, not a copy, so it reflects later updates.
	 */
	public Set<String> getEntryNames(UUID parentId) {
		Map<String, Set<UUID>> e = entries.get(parentId);
		if(e != null) {
			return e.keySet();
		} else {
			return Collections.emptySet();
		}
	}
	
	/**
	 * Returns the internal map itself, not a copy.
	 */
	public Map<String, Set<UUID>> getChildEntries(UUID parentId) {
		Map<String, Set<UUID>> seed = entries.get(parentId);
		if(seed == null) {
			return Collections.emptyMap();
		}
		return seed;
	}
	
	public String getEntryName(UUID kid) {	
		return names.get(kid);
	}

	/**
	 * Distinct parent ids; it can contain null when an item was recorded with a null parent.
	 */
	public Set<UUID> parents() {
		return new HashSet<UUID>(parents.values());
	}
	
	// Walks up the parent chain; returns true if it loops back on itself before reaching the root
	// or an item already known to lead to the root.
	public boolean cycleCheck(UUID itemId, IComponent component, Set<UUID> itemsWhichLeadToRoot) {
		// For a chain A to B to A, the route starts as {A}, B is added, then B's parent A is
		// already on the route, so true is returned; on reaching the root or a cached item, the
		// whole route is added to itemsWhichLeadToRoot, and a null parent returns false without
		// caching anything.
		UUID rootFolderId = component.getRootFolder().getItemId();
		if(itemId.equals(rootFolderId))
			return false;
		
		Set<UUID> routeToRoot = new HashSet<UUID>();
		routeToRoot.add(itemId);
		
		UUID id = itemId;
		while(true) {
			UUID parent = getParent(id);
			if(parent == null)
				return false;
			if(routeToRoot.contains(parent))
				return true;
			routeToRoot.add(parent);
			if(parent.equals(rootFolderId) || itemsWhichLeadToRoot.contains(parent)) {
				itemsWhichLeadToRoot.addAll(routeToRoot);
				return false;
			}
			id = parent;
		}
	}
}
