// Stand-in for the host platform: an unchangeable set of values kept in a transactional cache;
// adding or removing gives a new collection.
package com.ibm.team.repository.service.internal.rdb;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TransactionalCollection<V> {

    private final Set<V> elements;

    private TransactionalCollection(Set<V> elements) {
        this.elements = Collections.unmodifiableSet(elements);
    }

    public static <V> TransactionalCollection<V> newCollection(Collection<? extends V> elements) {
        return new TransactionalCollection<V>(new LinkedHashSet<V>(elements));
    }

    public Collection<V> elements() {
        return elements;
    }

    public boolean contains(V value) {
        return elements.contains(value);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public int size() {
        return elements.size();
    }

    /** This collection with {@code value} added. */
    public TransactionalCollection<V> add(V value) {
        Set<V> copy = new LinkedHashSet<V>(elements);
        copy.add(value);
        return new TransactionalCollection<V>(copy);
    }

    /** This collection without {@code value}. */
    public TransactionalCollection<V> remove(V value) {
        Set<V> copy = new LinkedHashSet<V>(elements);
        copy.remove(value);
        return new TransactionalCollection<V>(copy);
    }
}
