// Stand-in for the source-control API library: finds and saves links for code shared by clients and the
// server.
package com.ibm.team.scm.common.providers;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface LinkProvider {

    ILinkQueryPage findLinksBySource(String[] linkTypeIds, IReference source, IProgressMonitor monitor)
            throws TeamRepositoryException;

    void saveLink(ILink link, IProgressMonitor monitor) throws TeamRepositoryException;
}
