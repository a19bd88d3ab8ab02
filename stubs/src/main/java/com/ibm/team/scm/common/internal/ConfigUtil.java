// Stand-in for the source-control API library: helpers over item lists and change sets: item id
// sets and tables, the changes of change sets by item, and the summary number of a set of active
// change sets.
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionableHandle;

public final class ConfigUtil {

    private ConfigUtil() {
    }

    /** The item ids of {@code items}, in their order (each once). */
    public static Set<UUID> getItemIds(Collection<? extends IItemHandle> items) {
        Set<UUID> result = new LinkedHashSet<UUID>();
        for (IItemHandle item : items) {
            result.add(item.getItemId());
        }
        return result;
    }

    /**
     * The items by item id; an item id that stands twice is an error. The values are typed as the
     * caller asks (the caller knows what the items are).
     */
    @SuppressWarnings("unchecked")
    public static <T extends IItemHandle> Map<UUID, T> tableForItems(Collection<? extends IItemHandle> items) {
        Map<UUID, T> result = new LinkedHashMap<UUID, T>();
        for (IItemHandle item : items) {
            if (result.put(item.getItemId(), (T) item) != null) {
                throw new IllegalArgumentException("Item " + item.getItemId().getUuidValue() + " is given twice"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return result;
    }

    /** The items by item id; of items that stand twice, the last one is kept. */
    public static <T extends IItemHandle> Map<UUID, T> tableForItemsTolerateDuplicates(Collection<? extends T> items) {
        Map<UUID, T> result = new LinkedHashMap<UUID, T>();
        for (T item : items) {
            result.put(item.getItemId(), item);
        }
        return result;
    }

    /** The elements of {@code items} whose item id is also in {@code keep}, in order. */
    public static <T extends IItemHandle> List<T> retainAll(List<T> items, Collection<? extends IItemHandle> keep) {
        Set<UUID> keepIds = getItemIds(keep);
        List<T> result = new ArrayList<T>(items.size());
        for (T item : items) {
            if (keepIds.contains(item.getItemId())) {
                result.add(item);
            }
        }
        return result;
    }

    /** The item ids of the versionables that the change set changes. */
    public static Set<UUID> affectedItemIds(IChangeSet changeSet) {
        return affectedItemIds(Collections.singletonList(changeSet));
    }

    /** The item ids of the versionables that the change sets change. */
    public static Set<UUID> affectedItemIds(Collection<? extends IChangeSet> changeSets) {
        return new LinkedHashSet<UUID>(affectedItemsMap(changeSets).keySet());
    }

    /** The handles of the versionables that the change sets change, by item id. */
    public static Map<UUID, IVersionableHandle> affectedItemsMap(Collection<? extends IChangeSet> changeSets) {
        Map<UUID, IVersionableHandle> result = new LinkedHashMap<UUID, IVersionableHandle>();
        for (IChangeSet changeSet : changeSets) {
            for (Change change : changeSet.changes()) {
                if (!result.containsKey(change.getItem().getItemId())) {
                    result.put(change.getItem().getItemId(), change.getItem());
                }
            }
        }
        return result;
    }

    /** The changes of the change set by the item id of the changed versionable. */
    public static Map<UUID, IChange> changeSetToMap(IChangeSet changeSet) {
        Map<UUID, IChange> result = new LinkedHashMap<UUID, IChange>();
        for (Change change : changeSet.changes()) {
            result.put(change.getItem().getItemId(), change);
        }
        return result;
    }

    /** The change of the change set to {@code item}, or null. */
    public static Change findChange(IChangeSet changeSet, IVersionableHandle item) {
        for (Change change : changeSet.changes()) {
            if (change.getItem().getItemId().equals(item.getItemId())) {
                return change;
            }
        }
        return null;
    }

    /**
     * A number that stands for the given active change sets in their current states: it changes
     * when one is added, removed or modified, and does not depend on their order. Never 0 (0 means
     * "unknown" to the callers).
     */
    public static long calculateActiveState(Collection<? extends IChangeSet> changeSets) {
        long state = 0;
        for (IChangeSet changeSet : changeSets) {
            long h = mix(changeSet.getItemId().getUuidValue().hashCode());
            UUID stateId = changeSet.getStateId();
            h = mix(h * 31 + (stateId == null ? 0 : stateId.getUuidValue().hashCode()));
            state += h;
        }
        return state == 0 ? 1 : state;
    }

    private static long mix(long x) {
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return x;
    }
}
