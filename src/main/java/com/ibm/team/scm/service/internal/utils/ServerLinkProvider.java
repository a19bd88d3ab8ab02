/*
 * Gives SCM code the LinkProvider operations on the server. Links and references come from the
 * factories' shared INSTANCE objects, while link queries and saves go to one ILinkServiceLibrary
 * held for the provider's lifetime. No method uses its progress monitor.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.providers.LinkProvider;
import com.ibm.team.scm.service.internal.IAbstractScmService;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * ServerLinkProvider
 * 
 * Implement the LinkProvider API on top of an existing context/service library
 */
public class ServerLinkProvider implements LinkProvider {

    private final ILinkServiceLibrary ls;

    public ServerLinkProvider(IAbstractScmService context) {
        // Resolves the library once, through the context's ILinkService; the other constructor
        // takes a library directly.
        ls = (ILinkServiceLibrary) context.getService(ILinkService.class).getServiceLibrary(
                ILinkServiceLibrary.class);
    }

    public ServerLinkProvider(ILinkServiceLibrary ls) {
        this.ls = ls;
    }

    public ILink createLink(String linkTypeId, IReference source,
            IReference target) throws TeamRepositoryException {
        // Does not touch the service library; saveLink is the method that hands a link to it.
        return ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);
    }

    public ILinkQueryPage findLinksBySource(IReference source,
            IProgressMonitor monitor) throws TeamRepositoryException {
        return ls.findLinksBySource(source);
    }

    public ILinkQueryPage findLinksBySource(String[] linkTypeIds,
            IReference source, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // Passes the link type ids through along with the source, and the library decides how they
        // narrow the results.
        return ls.findLinksBySource(linkTypeIds, source);
    }
    public IReferenceFactory referenceFactory() {
        return IReferenceFactory.INSTANCE;
    }

    public void saveLink(ILink link, IProgressMonitor monitor)
            throws TeamRepositoryException {
        ls.saveLink(link);
    }

}
