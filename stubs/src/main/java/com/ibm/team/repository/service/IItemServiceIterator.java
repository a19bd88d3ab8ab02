// Stand-in for the host platform: iterates over the items of a list of handles, fetching them in
// pages.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemServiceIterator {

    boolean hasNext();

    IItem next() throws TeamRepositoryException;
}
