/*
 * Serves a feed of change events for one user, limited to the two lock event categories held in
 * categories. getItems checks that exactly one user value was given, then resolves that user to a
 * complete contributor inside runInTransaction and calls runChangeEventsForItemsQuery. That method
 * builds a query with positional arguments, and getChangeEvents fills a parameter array in the
 * same order, runs the query and fetches the complete items.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.feed.FeedBadRequestException;
import com.ibm.team.repository.service.feed.FeedItemNotFoundException;
import com.ibm.team.repository.service.feed.IFeedItemQuery;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UserHistoryFeedQuery extends AbstractService implements IFeedItemQuery {

    // The feeds query parameter name that specifies the user
    private static final String USER = "user";

    public String getCacheKey(Map queryParms) {
        return null;
    }

    /**
     * Accepts only a non-null array with exactly one element, so a request that repeats the user
     * parameter, giving a length of 2, is rejected.
     */
    public static boolean checkParam(String[] param) {
        if (param == null || param.length != 1)
            return false;

        return true;
    }

    public IFeedItemQuery.Response getItems(final Map<String, String[]> queryParms, final Timestamp since, final int maxResults)
        throws FeedItemNotFoundException, FeedBadRequestException, TeamRepositoryException {

        // A missing user key gives null here, which checkParam rejects before any transaction
        // starts.
        final String[] userId = queryParms.get(USER);
        if (!checkParam(userId)) {

            throw new TeamRepositoryException(new IllegalArgumentException("Exactly one user id must be supplied."));
        } else {
            return runInTransaction(true, new ITransactionRunnable<IFeedItemQuery.Response>() {
                public IFeedItemQuery.Response run() throws TeamRepositoryException {

                    IRepositoryItemService itemService = getService(IRepositoryItemService.class);
                    IServerQueryService queryService = getService(IServerQueryService.class);

                    IContributorService cSvc = getService(IContributorService.class);
                    IContributorHandle contributor = cSvc.fetchContributorByUserId(userId[0]);
                    // An unknown contributor is reported as not found, as an unknown user id is.
                    IContributor contrib = (IContributor) itemService.fetchItem(contributor, IRepositoryItemService.COMPLETE);

                    List changeEvents = runChangeEventsForItemsQuery(itemService, maxResults, queryService, contrib, since);

                    return new IFeedItemQuery.Response(changeEvents, getCacheKey(queryParms), null, null);
                }

            });
        }
    }

    public static List<IChangeEvent> runChangeEventsForItemsQuery(IRepositoryItemService itemService, int maxResults, IServerQueryService queryService,
        IContributor contrib, Timestamp since) throws TeamRepositoryException {

        final BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = null;

        // Declares positional arguments in this order: the contributor's item id as a UUID, then
        // two category strings, and getChangeEvents must supply its values in exactly this order.
        predicate = model.item()
            .itemId()
            ._eq(query.newUUIDArg())
            ._and(model.eventCategory()
                ._in(new IString[] { query.newStringArg(), query.newStringArg() }));

        IPredicate sincePredicate = null;

        if (since != null) {
            // A further argument is declared only when since is given; it filters on modification
            // time, although results are ordered by event time.
            sincePredicate = model.modified()._gtOrEq(query.newDateTimeArg());
        }

        if (sincePredicate != null) {
            predicate = predicate._and(sincePredicate);
        }

        query.filter(predicate);

        query.orderByDsc(model.eventTime());

        query.setResultLimit(maxResults);

        return getChangeEvents(itemService, maxResults, queryService, contrib, query, since);
    }

    /**
     * Bound, in order, to the two category string arguments of the query predicate.
     */
    private static Object[] categories = { "com.ibm.team.scm.eventCategory.contributor.broken.lock",
        "com.ibm.team.scm.eventCategory.contributor.transfer.lock" };

    private static List<IChangeEvent> getChangeEvents(IRepositoryItemService itemService, final int maxResults, IServerQueryService queryservice,
        IContributor contrib, IItemQuery query, Timestamp since) throws TeamRepositoryException {
        Object[] params;

        boolean hasSince = (since != null);

        // One slot for the item id, one per category and one more when since is set. With since
        // the array is [itemId, category0, category1, since], length 4, and without it the length
        // is 3.
        params = new Object[categories.length + (hasSince ? 2 : 1)];

        params[0] = contrib.getItemId();
        int i = 0;
        for (; i < categories.length; i++) {
            params[1 + i] = categories[i];
        }
        // After the loop i equals categories.length, so since lands at index categories.length +
        // 1, the slot after the last category.
        if (hasSince)
            params[i + 1] = since;

        ArrayList<IChangeEventHandle> handles = new ArrayList<IChangeEventHandle>(maxResults);
        IItemQueryResult page = queryservice.queryItems(query, params);

        // The page is closed in finally, so it is released even if reading a handle throws.
        try {
            while (page.hasNext()) {
                handles.add((IChangeEventHandle) page.nextHandle());
            }
        } finally {
            page.close();
        }
        // All collected handles are fetched as complete items in a single call.
        IItem[] changevents = itemService.fetchItems(handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);

        // Arrays.asList gives a fixed-size list backed by the array, which is cast unchecked to a
        // list of change events.
        return (List) Arrays.asList(changevents);
    }
}
