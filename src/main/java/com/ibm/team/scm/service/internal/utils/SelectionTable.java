/*
 * Keeps state selections keyed by item id plus an integer code per item, so callers can read one
 * item's selected state, name or parent, or collect every item whose code carries a given set of
 * bit flags. The three-argument putAll fills the code index, tagging a set of items with one code
 * before adding their selections, and the copy constructor duplicates both indexes.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.util.ISelectionTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SelectionTable extends HashMap<UUID, StateSelection> implements ISelectionTable {
    
    private static final long serialVersionUID = 4632755526149164874L;

    public SelectionTable() {
    }
    public SelectionTable(int initialCapacity) {
        super(initialCapacity);
    }
    public SelectionTable(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }
    /**
     * Field initializers run after super(t), so both index maps already exist here. Each item set
     * is copied so that tagging items later in the new table leaves the source table's sets
     * unchanged.
     */
    public SelectionTable(SelectionTable t) {
        super(t);
        itemToCodeMapping.putAll(t.itemToCodeMapping);
        for (Map.Entry<Integer,Set<UUID>> e: t.codeToItemsMapping.entrySet()) {
            Set<UUID> copy = new HashSet<UUID>(e.getValue());
            codeToItemsMapping.put(e.getKey(), copy);
        }
    }
    
    
    
    private Map<UUID,Integer> itemToCodeMapping = new HashMap<UUID,Integer>();
    private Map<Integer, Set<UUID>> codeToItemsMapping = new HashMap<Integer, Set<UUID>>();

    /**
     * Tags each id in originalItems with code whether or not allSelections holds it, then adds the
     * selections through HashMap's own putAll.
     */
    public void putAll(Map<? extends UUID, ? extends StateSelection> allSelections, Set<UUID> originalItems, int code) {
        for (UUID itemId : originalItems) {
            addMapping(itemId, code);
        }
        super.putAll(allSelections);
    }
    
    private void addMapping(UUID itemId, int code) {
        itemToCodeMapping.put(itemId, code);
        Set<UUID> itemIds = codeToItemsMapping.get(code);
        if (itemIds == null) {
            itemIds = new HashSet<UUID>();
            codeToItemsMapping.put(code, itemIds);
        }
        itemIds.add(itemId);
    }
    
    public int getCode(UUID itemId) {
        Integer result = itemToCodeMapping.get(itemId);
        // An untagged item yields 0, the same as an item explicitly tagged with code 0.
        return result == null ? 0 : result.intValue();
    }

    /**
     * Get all item ids having a code that matched the given flags. The flags
     * are matched by
     * <code>
     * (computedCode&flagsToMatch) == flagsToMatch
     * </code>
     * @param selectionFlags
     * @return the set of item ids
     */
    public Set<UUID> getItemIds(int selectionFlags) {
        Set<UUID> result = new HashSet<UUID>();
        for (Map.Entry<Integer, Set<UUID>> e : codeToItemsMapping.entrySet()) {
            Integer i = e.getKey();
            // Example: flags 5 (binary 101) match code 7 (111) but not code 4 (100); flags 0 match
            // every code.
            if ((i.intValue() & selectionFlags) == selectionFlags) {
                Set<UUID> sub = e.getValue();
                if (sub !=
                    null) {
                    result.addAll(sub);
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }
    public UUID getState(UUID itemId) {
        // The item must be present, because get returns null for an absent id and the next line
        // then throws NullPointerException; getName and getParentId have the same precondition.
        StateSelection ss = get(itemId);
        return ss.getState();
    }

    public Set<UUID> getItemIds() {
        return keySet();
    }
    
    public String getName(UUID itemId) {
        StateSelection ss = get(itemId);
        return ss.getName();
    }
    
    public UUID getParentId(UUID itemId) {
        StateSelection ss = get(itemId);
        return ss.getParent();
    }
}
