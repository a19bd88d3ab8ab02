// Stand-in for the source-control API library: an iterable with no elements.
package com.ibm.team.scm.common.process;

import java.util.Collections;
import java.util.Iterator;

@SuppressWarnings("rawtypes")
public final class EmptyIterable implements Iterable {

    public static final EmptyIterable INSTANCE = new EmptyIterable();

    private EmptyIterable() {
    }

    public Iterator iterator() {
        return Collections.emptyIterator();
    }
}
