// Stand-in for the host platform: query AST: a stream of values for a large IN list, read once when the query runs.
package com.ibm.team.repository.common.query.ast;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IInListValueSource<T> {

    boolean hasNext() throws TeamRepositoryException;

    T next() throws TeamRepositoryException;
}
