// Stand-in for the host platform: the handles answered by a query, handed out in order.
package com.ibm.team.repository.service.internal.memory;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.IItemQueryResult;

final class HandleQueryResult implements IItemQueryResult {

    private final List<IItemHandle> handles;
    private int next;

    HandleQueryResult(List<IItemHandle> handles) {
        this.handles = handles;
    }

    public boolean hasNext() {
        return next < handles.size();
    }

    public IItemHandle nextHandle() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return handles.get(next++);
    }

    public IItemHandle[] nextHandles(int max) {
        int end = Math.min(handles.size(), next + max);
        IItemHandle[] result = handles.subList(next, end).toArray(new IItemHandle[end - next]);
        next = end;
        return result;
    }

    public void close() {
        next = handles.size();
    }

    @Override
    public String toString() {
        return Arrays.toString(handles.toArray());
    }
}
