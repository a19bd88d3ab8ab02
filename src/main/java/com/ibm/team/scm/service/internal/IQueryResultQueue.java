/*
 * Declares a generic queue whose poll and peek each read through a JDBC Connection that the caller
 * supplies.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

public interface IQueryResultQueue<E> {

    public E poll(Connection connection) throws TeamRepositoryException;

    public E peek(Connection connection) throws TeamRepositoryException;

}
