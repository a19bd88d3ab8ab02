// Stand-in for the host's project move framework: an iterator over repository items whose steps
// may query the repository.
package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface RepositoryIterator<T> {

    boolean hasNext() throws TeamRepositoryException;

    T next() throws TeamRepositoryException;
}
