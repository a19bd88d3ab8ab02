// Stand-in for the source-control API library: an iterator over the elements of another iterator that
// a filter allows.
package com.ibm.team.scm.common.process;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteringIterator<T> implements Iterator<T> {

    /** Says whether an element is kept. */
    public interface Filter<T> {
        boolean allow(T t);
    }

    private final Iterator<?> source;
    private final Filter<T> filter;
    private T next;
    private boolean hasNext;

    public FilteringIterator(Iterator<?> source, Filter<T> filter) {
        this.source = source;
        this.filter = filter;
        advance();
    }

    /** Moves to the next element of the source that the filter allows. */
    @SuppressWarnings("unchecked")
    private void advance() {
        hasNext = false;
        while (source.hasNext()) {
            T candidate = (T) source.next();
            if (filter.allow(candidate)) {
                next = candidate;
                hasNext = true;
                return;
            }
        }
    }

    public boolean hasNext() {
        return hasNext;
    }

    public T next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        T result = next;
        advance();
        return result;
    }
}
