// Stand-in for the host platform: the query service that answers item and data queries over the
// stored items.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;

public interface IServerQueryService {

    IItemQueryResult queryItems(IItemQuery query, Object[] parameters) throws TeamRepositoryException;

    IDataQueryResult queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException;
}
