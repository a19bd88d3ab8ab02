// Stand-in for the host platform: one page of the links a query found.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkQueryPage {

    ILinkCollection getLinks();

    /** The number of links the query found, over all pages. */
    int getResultSize();

    boolean hasNext();

    ILinkQueryPage next() throws TeamRepositoryException;
}
