/*
 * Base for searches that turn a query supplied by a subclass into fully fetched items, plus the
 * timestamp bounds of that page of results. getMatches asks getQueryResult for handles, fetches
 * the matching items through the repository item service and stores them in a SearchResults. It
 * also records the query's last timestamp and the first item's modification time. Subclasses build
 * their query with the normalized maxSize and convert SearchResults into their own response.
 */
package com.ibm.team.scm.service.internal.rest.search;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Generalized search operation for REST response objects given a search query
 *
 * By defining the query in subclass, this base impl does post processing based on the matched items
 */
public abstract class GenericRestSearchOperation extends ScmServiceOperation {
    protected final ServiceHelperForScm serviceHelper;
    /**
     * Result cap derived once from the requested size by SearchRestUtil.getMaxResultSize;
     * subclasses pass it to their query.
     */
    protected final int maxSize;

    // This is the structure that this class returns.
    public static class SearchResults {
        /**
         * Both timestamps are milliseconds since the epoch, and each stays 0 when the search
         * supplies no value.
         */
        public long firstTimestamp;
        public long lastTimestamp;
        public final List<IItem> matchingItems;


        /**
         * Pre-sizes the list to the number of handles, so fetching the items does not need to grow
         * it.
         */
        SearchResults(int valueSize) {
            this.matchingItems = new ArrayList<>(valueSize);
        }
    }

    /**
     * @return the timestamped handles that should be fetched and processed
     */
    protected abstract ItemQueryResult getQueryResult() throws TeamRepositoryException;


    GenericRestSearchOperation(ServiceHelperForScm serviceHelper, int requestedMaxSize) {
        this.serviceHelper = serviceHelper;
        this.maxSize = SearchRestUtil.getMaxResultSize(requestedMaxSize);
    }


    public SearchResults getMatches() throws TeamRepositoryException {
        ItemQueryResult qResult = getQueryResult();
        List<IWorkspaceHandle> itemHandleList = qResult.getItemHandles();
        int itemHandlesSize = itemHandleList.size();
        // Copied into an array because the fetch iterator takes its handles as an array.
        IItemHandle[] itemHandles = itemHandleList.toArray(new IItemHandle[itemHandlesSize]);

        SearchResults result = new SearchResults(itemHandlesSize);

        // lastTimestamp stays 0 when the query reports no last timestamp.
        Timestamp lastTimestamp = qResult.getLastTimestamp();
        if (lastTimestamp != null) {
            result.lastTimestamp = lastTimestamp.getTime();
        }

        // Fetches the items for all handles through one iterator; every item it returns is added
        // in iteration order.
        IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.
                createFetchItemsIterator(serviceHelper.getRepoItemService(),
                        itemHandles,
                        null);
        while (iter.hasNext()) {
            result.matchingItems.add(iter.next());
        }
        // Guarded so an empty result leaves firstTimestamp at 0. Otherwise firstTimestamp is the
        // first fetched item's modification time, so an item modified at 1000 ms gives 1000.
        if (itemHandlesSize > 0) {
            IItem first = result.matchingItems.get(0);
            result.firstTimestamp = first.modified().getTime();
        }

        return result;
    }
}
