// Stand-in for the host platform: creates iterators over the items of a list of handles.
package com.ibm.team.repository.service;

import java.util.Arrays;
import java.util.NoSuchElementException;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public final class ItemServiceIteratorFactory {

    public static final ItemServiceIteratorFactory INSTANCE = new ItemServiceIteratorFactory();

    /** Items are fetched this many at a time. */
    private static final int PAGE_SIZE = 512;

    private ItemServiceIteratorFactory() {
    }

    /** Fetches the items of one page of handles. */
    private interface Fetch {
        IItem[] fetch(IItemHandle[] page) throws TeamRepositoryException;
    }

    /** Iterates over the current states of {@code handles}, in their order. */
    public IItemServiceIterator createFetchItemsIterator(final IRepositoryItemService itemService,
            final IItemHandle[] handles, final String[] properties) {
        return iterator(handles, page -> itemService.fetchItems(page, properties));
    }

    /** Iterates over the states {@code stateHandles} name, in their order. */
    public IItemServiceIterator createFetchStatesIterator(final IRepositoryItemService itemService,
            final IAuditableHandle[] stateHandles, final String[] properties) {
        return iterator(stateHandles, page -> itemService.fetchStates2(page, properties));
    }

    private static IItemServiceIterator iterator(final IItemHandle[] handles, final Fetch fetch) {
        return new IItemServiceIterator() {
            private int next;
            private IItem[] page = new IItem[0];
            private int pageStart;

            public boolean hasNext() {
                return next < handles.length;
            }

            public IItem next() throws TeamRepositoryException {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                if (next >= pageStart + page.length) {
                    pageStart = next;
                    IItemHandle[] slice = Arrays.copyOfRange(handles, next, Math.min(handles.length, next + PAGE_SIZE));
                    page = fetch.fetch(slice);
                }
                return page[next++ - pageStart];
            }
        };
    }
}
