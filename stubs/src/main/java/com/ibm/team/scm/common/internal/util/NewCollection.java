// Stand-in for the source-control API library: short factories for the standard collections
// (the element types come from the assignment).
package com.ibm.team.scm.common.internal.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class NewCollection {

    private NewCollection() {
    }

    public static <T> ArrayList<T> arrayList() {
        return new ArrayList<T>();
    }

    public static <T> ArrayList<T> arrayList(int initialCapacity) {
        return new ArrayList<T>(initialCapacity);
    }

    public static <T> ArrayDeque<T> arrayQueue() {
        return new ArrayDeque<T>();
    }

    public static <K, V> HashMap<K, V> hashMap() {
        return new HashMap<K, V>();
    }

    public static <K, V> HashMap<K, V> hashMap(int initialCapacity) {
        return new HashMap<K, V>(initialCapacity);
    }

    public static <T> HashSet<T> hashSet() {
        return new HashSet<T>();
    }
}
