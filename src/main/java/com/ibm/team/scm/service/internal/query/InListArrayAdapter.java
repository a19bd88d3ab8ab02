/*
 * Presents a list as an IInListValueSource, returning its elements in order, one per call to next.
 */
package com.ibm.team.scm.service.internal.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IInListValueSource;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class InListArrayAdapter<T> implements IInListValueSource<T> {

    /**
     * The constructor copies the given list into this one, so later changes to the caller's list
     * are not seen.
     */
    private java.util.List<T> fArray = new LinkedList<T>();

    /**
     * Index of the next element to return; it advances by one on each next call.
     */
    private int fIndex;

    public InListArrayAdapter(List<T> initialValue) {
        fArray.addAll(initialValue);
        fIndex = 0;
    }

    public boolean hasNext() throws TeamRepositoryException {
        if (fIndex < fArray.size())
            return true;
        else
            return false;
    }

    public T next() throws TeamRepositoryException {
        // Calling next after the last element fails this assertion instead of returning a value.
        Assert.isTrue(hasNext());
        ++fIndex;
        return fArray.get(fIndex-1);
    }

}
