// Stand-in for the host platform: the in-memory store of the repository's items: every saved
// state by state id, the states of each item in the order they were saved, its current state and
// when it was deleted. A state read again from its row takes the place of the one stored.
package com.ibm.team.repository.service.internal.memory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

public class ItemStore {

    /** What the store knows of one item. */
    static final class Entry {
        final IItemType type;
        final List<Item> states = new ArrayList<Item>();
        Item current;
        Timestamp deleted;

        Entry(IItemType type) {
            this.type = type;
        }
    }

    /** The root, with a new repository id at each start. */
    private final IRepositoryRoot root = new RepositoryRoot(UUID.generate());
    private final Map<UUID, Entry> items = new HashMap<UUID, Entry>();
    private final Map<UUID, Item> states = new HashMap<UUID, Item>();

    public IRepositoryRoot getRepositoryRoot() throws ItemNotFoundException {
        return root;
    }

    /** The current state of the item, or null when it is not stored or deleted. */
    public synchronized Item current(UUID itemId) {
        Entry e = items.get(itemId);
        return e == null || e.deleted != null ? null : e.current;
    }

    /** The state with the given state id, or null. */
    public synchronized Item state(UUID stateId) {
        return states.get(stateId);
    }

    /** The states of the item, oldest first (empty when it is not stored). */
    public synchronized List<Item> allStates(UUID itemId) {
        Entry e = items.get(itemId);
        return e == null ? new ArrayList<Item>() : new ArrayList<Item>(e.states);
    }

    /** Handles of the items of {@code type} deleted between the two times (either may be null). */
    public synchronized List<IItemHandle> deleted(IItemType type, Timestamp after, Timestamp before) {
        List<IItemHandle> result = new ArrayList<IItemHandle>();
        for (Map.Entry<UUID, Entry> e : items.entrySet()) {
            Timestamp d = e.getValue().deleted;
            if (d != null && e.getValue().type.equals(type) && (after == null || d.after(after))
                    && (before == null || d.before(before))) {
                result.add(type.createItemHandle(e.getKey(), null));
            }
        }
        return result;
    }

    /** The current states of all stored (not deleted) items. */
    public synchronized List<Item> currentItems() {
        List<Item> result = new ArrayList<Item>();
        for (Entry e : items.values()) {
            if (e.deleted == null && e.current != null) {
                result.add(e.current);
            }
        }
        return result;
    }

    /** Adds a saved state; when {@code isCurrent} it becomes the item's current state. */
    public synchronized void addState(Item state, boolean isCurrent) {
        Entry e = items.get(state.getItemId());
        if (e == null) {
            e = new Entry(state.getItemType());
            items.put(state.getItemId(), e);
        }
        e.states.add(state);
        states.put(state.getStateId(), state);
        if (isCurrent) {
            e.current = state;
            e.deleted = null;
        }
    }

    /** Puts {@code state} (read again from its row) in place of the stored state of its state id. */
    public synchronized void replace(Item state) {
        Item old = states.get(state.getStateId());
        Entry e = items.get(state.getItemId());
        if (old == null || e == null) {
            return;
        }
        states.put(state.getStateId(), state);
        e.states.replaceAll(s -> s == old ? state : s);
        if (e.current == old) {
            e.current = state;
        }
    }

    public synchronized void delete(IItemHandle handle, Timestamp when) {
        Entry e = items.get(handle.getItemId());
        if (e != null) {
            e.deleted = when;
        }
    }
}
