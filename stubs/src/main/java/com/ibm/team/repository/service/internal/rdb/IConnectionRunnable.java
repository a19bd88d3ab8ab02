// Stand-in for the host platform: work done on a connection of its own.
package com.ibm.team.repository.service.internal.rdb;

import java.sql.Connection;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IConnectionRunnable<T> {

    T run(Connection connection) throws TeamRepositoryException;
}
