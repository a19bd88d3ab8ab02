// Stand-in for the source-control API library: an iterator that converts each element of another
// iterator as it is reached.
package com.ibm.team.scm.common.process;

import java.util.Iterator;

import com.ibm.team.repository.common.TeamRepositoryException;

public class ConvertingIterator<S, T> implements Iterator<T> {

    /** Converts one element. */
    public interface Converter<S, T> {
        T convert(S toConvert) throws TeamRepositoryException;
    }

    private final Iterator<? extends S> source;
    private final Converter<S, T> converter;

    public ConvertingIterator(Iterator<? extends S> source, Converter<S, T> converter) {
        this.source = source;
        this.converter = converter;
    }

    public boolean hasNext() {
        return source.hasNext();
    }

    /** The next element converted; a failed conversion is thrown unchecked. */
    public T next() {
        try {
            return converter.convert(source.next());
        } catch (TeamRepositoryException e) {
            throw new IllegalStateException(e);
        }
    }
}
