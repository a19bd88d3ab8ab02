// Stand-in for the host platform: a map whose keys are item handles and are equal when they name
// the same item (same item id), whatever handle object is used.
package com.ibm.team.process.internal.common;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

public class ItemHandleAwareHashMap<K extends IItemHandle, V> extends AbstractMap<K, V> {

    private final Map<UUID, Map.Entry<K, V>> entries = new LinkedHashMap<UUID, Map.Entry<K, V>>();

    @Override
    public V put(K key, V value) {
        Map.Entry<K, V> old = entries.put(key.getItemId(), new SimpleEntry<K, V>(key, value));
        return old == null ? null : old.getValue();
    }

    @Override
    public V get(Object key) {
        Map.Entry<K, V> entry = key instanceof IItemHandle ? entries.get(((IItemHandle) key).getItemId()) : null;
        return entry == null ? null : entry.getValue();
    }

    @Override
    public boolean containsKey(Object key) {
        return key instanceof IItemHandle && entries.containsKey(((IItemHandle) key).getItemId());
    }

    @Override
    public V remove(Object key) {
        Map.Entry<K, V> entry = key instanceof IItemHandle ? entries.remove(((IItemHandle) key).getItemId()) : null;
        return entry == null ? null : entry.getValue();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            public Iterator<Map.Entry<K, V>> iterator() {
                return entries.values().iterator();
            }

            public int size() {
                return entries.size();
            }
        };
    }
}
