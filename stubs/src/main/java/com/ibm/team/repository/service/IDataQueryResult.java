// Stand-in for the host platform: the rows answered by the query service for a data query.
package com.ibm.team.repository.service;

import java.util.List;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataField;
import com.ibm.team.repository.common.query.IDataRow;

public interface IDataQueryResult {

    List<IDataField> getDataFields();

    boolean hasNext() throws TeamRepositoryException;

    IDataRow nextDataRow() throws TeamRepositoryException;

    void close() throws TeamRepositoryException;
}
