// Stand-in for the host platform: one page of query results; the token and next start position fetch the next
// page from the query service.
package com.ibm.team.repository.common.query;

public interface IQueryPage {

    /** The token of the query run, for fetching further pages. */
    String getToken();

    int getNextStartPosition();

    /** True when a further page follows this one. */
    boolean hasNext();

    /** The number of results on this page. */
    int getSize();

    /** The number of results of the whole query run. */
    int getResultSize();
}
