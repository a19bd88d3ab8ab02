// Stand-in for the host platform: a page of item handles answered by the query service.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemQueryResult {

    boolean hasNext() throws TeamRepositoryException;

    IItemHandle nextHandle() throws TeamRepositoryException;

    IItemHandle[] nextHandles(int max) throws TeamRepositoryException;

    void close() throws TeamRepositoryException;
}
