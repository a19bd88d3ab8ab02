/*
 * Serves a feed of change events for a single stream. getItems checks that the itemId parameter
 * holds exactly one id, then inside a transaction confirms that the item exists and is a stream.
 * It then hands off to runChangeEventsForItemsQuery, which filters events by the stream's id and
 * an optional lower time bound, orders them newest first and caps them at maxResults.
 * getChangeEvents drains the query's handles and fetches the full events in one batch.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.feed.FeedBadRequestException;
import com.ibm.team.repository.service.feed.FeedItemNotFoundException;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StreamHistoryFeedQuery extends AbstractService implements IFeedItemQuery {

    /**
     * This value is expected to contain exactly one uuid string corresponding to
     * a stream.
     */
    public static final String STREAM_ITEM_ID = "itemId"; //$NON-NLS-1$

    public StreamHistoryFeedQuery() {

    }

    /**
     * Null means no cache key, and getItems passes this same value into every Response it builds.
     */
    public String getCacheKey(Map queryParms) {
        return null;
    }

    /**
     * Only a non-null array of length one passes: null, an empty array and {"a","b"} all return
     * false.
     */
    public static boolean checkParam(String[] param) {
        if (param == null)
            return false;
        if (param.length != 1)
            return false;

        return true;
    }

    /**
     * A null since means no lower time bound on the events returned.
     */
    public Response getItems(final Map<String, String[]> queryParms, final Timestamp since, final int maxResults) throws FeedItemNotFoundException, FeedBadRequestException, TeamRepositoryException {
        final String[] itemId = queryParms.get(STREAM_ITEM_ID);

        /* check that exactly one stream id was supplied */
        if (!checkParam(itemId)) {
            throw new TeamRepositoryException(new IllegalArgumentException("Exactly one stream id must be supplied.")); //$NON-NLS-1$
        }
        return runInTransaction(true, new ITransactionRunnable<Response>() {

            public Response run() throws TeamRepositoryException {
                IRepositoryItemService itemService = getService(IRepositoryItemService.class);
                IServerQueryService queryService = getService(IServerQueryService.class);

                // Index 0 is the only element, because checkParam already rejected every other
                // length.
                UUID uuid = UUID.valueOf(itemId[0]);
                IWorkspaceHandle streamHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(uuid, null);
                try {
                    IWorkspace stream = (IWorkspace) itemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
                    // Streams and workspaces share the IWorkspace type, so a workspace id must be
                    // rejected explicitly. It raises an error, unlike a missing item, which yields
                    // a null response.
                    if (!stream.isStream()) {
                        throw new TeamRepositoryException(new IllegalArgumentException("Item id is that of a workspace and not stream")); //$NON-NLS-1$
                    }
                } catch (ItemNotFoundException x) {
                    //We treat this as an empty result
                    return null;
                }

                // The query uses the handle built from the id, so the fetched item serves only for
                // the checks above.
                List<IChangeEvent> changeEvents = runChangeEventsForItemsQuery(itemService, queryService, streamHandle, since, maxResults);

                return new IFeedItemQuery.Response(changeEvents, getCacheKey(queryParms), null, null);
            }

        });
    }

    public static List<IChangeEvent> runChangeEventsForItemsQuery(IRepositoryItemService itemService, IServerQueryService queryService, IWorkspaceHandle streamHandle, Timestamp since, int maxResults) throws TeamRepositoryException {
        final BaseChangeEventQueryModel.ChangeEventQueryModel m = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(m);
        // Arguments must be added in the same order as their placeholders are created: the stream
        // id first, then the since timestamp when one is given.
        List<Object> params = new ArrayList<Object>(2);

        // Get events for this specific stream.
        IPredicate predicate = m.item().itemId()._eq(query.newUUIDArg());
        params.add(streamHandle.getItemId());

        // Time  restriction added
        if (since != null) {
            // The bound is inclusive, so an event modified exactly at since is returned.
            IPredicate sincePredicate = m.modified()._gtOrEq(query.newDateTimeArg());
            predicate = predicate._and(sincePredicate);
            params.add(since);
        }

        query.filter(predicate);
        // Sorting newest first before the limit means a limit of 10 keeps the ten most recent
        // events.
        query.orderByDsc(m.eventTime());
        query.setResultLimit(maxResults);
        return getChangeEvents(itemService, queryService, query, params.toArray());
    }

    /**
     * Run a query for IChangeEvents and fetch the results.
     */
    private static List<IChangeEvent> getChangeEvents(IRepositoryItemService itemService, IServerQueryService queryservice, IItemQuery query, Object[] params) throws TeamRepositoryException {

        // The initial capacity is sized to the result limit, because the query can never return
        // more handles than that.
        ArrayList<IChangeEventHandle> handles = new ArrayList<IChangeEventHandle>(query.getResultLimit());
        IItemQueryResult page = queryservice.queryItems(query, params);
        try {
            while (page.hasNext()) {
                handles.add((IChangeEventHandle) page.nextHandle());
            }
        } finally {
            // Closing in finally releases the result even if reading a handle throws.
            page.close();
        }

        // A single batched fetch turns all the handles into complete items, instead of one fetch
        // per event.
        IItem[] changevents = itemService.fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
        // The raw cast lets the fixed-size array view be returned as a list of change events
        // without copying.
        return (List) Arrays.asList(changevents);
    }
}
