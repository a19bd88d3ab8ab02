// Stand-in for the host platform: runs item and data queries page by page; further pages of a
// run are fetched by its token.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;

public interface IQueryService {

    Object[] EMPTY_PARAMETERS = new Object[0];

    /** The first page (at most {@code pageSize} handles) of the items that the query answers. */
    IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

    /** The first page (at most {@code pageSize} rows) of the rows that the query answers. */
    IDataQueryPage queryData(IDataQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

    /**
     * The page of the run named by {@code token} that starts at {@code startPosition} and has at
     * most {@code pageSize} results (an IItemQueryPage or IDataQueryPage, as the run's first).
     */
    IQueryPage fetchPage(String token, int startPosition, int pageSize) throws TeamRepositoryException;
}
