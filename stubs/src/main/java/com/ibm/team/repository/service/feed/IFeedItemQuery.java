// Stand-in for the host platform: answers the change events of a feed for the query parameters of
// its request.
package com.ibm.team.repository.service.feed;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IFeedItemQuery {

    /** The change events of a feed, with the key under which the host may cache them. */
    class Response {
        private final List<IChangeEvent> changeEvents;
        private final String cacheKey;
        private final String title;
        private final String subtitle;

        /** A null title or subtitle leaves the host's own. */
        public Response(List<IChangeEvent> changeEvents, String cacheKey, String title, String subtitle) {
            this.changeEvents = changeEvents;
            this.cacheKey = cacheKey;
            this.title = title;
            this.subtitle = subtitle;
        }

        public List<IChangeEvent> getChangeEvents() {
            return changeEvents;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public String getTitle() {
            return title;
        }

    }

    /** The change events since {@code since}, at most {@code maxResults}. */
    Response getItems(Map<String, String[]> queryParms, Timestamp since, int maxResults)
            throws FeedItemNotFoundException, FeedBadRequestException, TeamRepositoryException;

    String getCacheKey(Map queryParms);
}
