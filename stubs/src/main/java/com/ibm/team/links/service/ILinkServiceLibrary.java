// Stand-in for the host platform: the link operations that run within the caller's transaction.
package com.ibm.team.links.service;

import java.util.List;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkServiceLibrary {

    ILinkQueryPage findLinks(String[] linkTypeIds) throws TeamRepositoryException;

    ILinkQueryPage findLinksBySource(IReference source) throws TeamRepositoryException;

    ILinkQueryPage findLinksBySource(String[] linkTypeIds, IReference source) throws TeamRepositoryException;

    void saveLink(ILink link) throws TeamRepositoryException;

    void deleteLink(ILink link) throws TeamRepositoryException;

    void deleteLinks(List<ILink> links) throws TeamRepositoryException;
}
