// Stand-in for the host platform: the link service. Links are items: they are saved to and
// deleted from the repository item service, and the service keeps an in-memory index of the saved
// links, over which it answers queries. One query page holds all results. The service is its own
// library (the operations that run within the caller's transaction).
package com.ibm.team.links.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

public class LinkService implements ILinkService, ILinkServiceLibrary {

    private final IRepositoryItemService itemService;
    /**
     * The index holds only the links saved through this service object while it lives, and every
     * query answers from it alone. The platform's link service instead queries the links stored in
     * the repository, so it finds links saved before a restart or by other means, which are not
     * found here.
     */
    private final Map<UUID, ILink> links = new LinkedHashMap<UUID, ILink>();

    public LinkService(IRepositoryItemService itemService) {
        this.itemService = itemService;
    }

    public Object getServiceLibrary(Class<?> libraryType) {
        return libraryType.isInstance(this) ? this : null;
    }

    public ILink saveAuditableLink(ILink link) throws TeamRepositoryException {
        AuditableLink saved = itemService.saveItem((AuditableLink) link);
        synchronized (links) {
            links.put(saved.getItemId(), saved);
        }
        return saved;
    }

    public void saveAuditableLinkInTxn(ILink link) throws TeamRepositoryException {
        itemService.saveItemInTxn(link);
        synchronized (links) {
            links.put(link.getItemId(), link);
        }
    }

    public void saveLink(ILink link) throws TeamRepositoryException {
        saveAuditableLinkInTxn(link);
    }

    public void deleteLink(ILink link) throws TeamRepositoryException {
        deleteAuditableLinks(new ILinkHandle[] { link });
    }

    public void deleteAuditableLinks(ILinkHandle[] toDelete) throws TeamRepositoryException {
        for (ILinkHandle link : toDelete) {
            itemService.deleteItemInTxn(link.getItemType().createItemHandle(link.getItemId(), null));
            synchronized (links) {
                links.remove(link.getItemId());
            }
        }
    }

    public void deleteLinks(List<ILink> toDelete) throws TeamRepositoryException {
        for (ILink link : toDelete) {
            deleteLink(link);
        }
    }

    public ILink[] findAuditableLinks(String[] linkTypeIds, boolean flag1, IReference[] sourceRefs, IReference[] targetRefs,
            boolean flag2, Object unused, IProgressMonitor monitor, boolean flag3) {
        List<ILink> result = find(linkTypeIds, sourceRefs, targetRefs);
        return result.toArray(new ILink[result.size()]);
    }

    public ILinkQueryPage findLinks(String[] linkTypeIds) {
        return new Page(find(linkTypeIds, null, null));
    }

    public ILinkQueryPage findLinksBySource(IReference source) {
        return new Page(find(null, new IReference[] { source }, null));
    }

    public ILinkQueryPage findLinksBySource(String[] linkTypeIds, IReference source) {
        return new Page(find(linkTypeIds, new IReference[] { source }, null));
    }

    private List<ILink> find(String[] linkTypeIds, IReference[] sourceRefs, IReference[] targetRefs) {
        List<ILink> result = new ArrayList<ILink>();
        synchronized (links) {
            for (ILink link : links.values()) {
                if (typeMatches(linkTypeIds, link.getLinkTypeId()) && refMatches(sourceRefs, link.getSourceRef())
                        && refMatches(targetRefs, link.getTargetRef())) {
                    result.add(link);
                }
            }
        }
        return result;
    }

    private static boolean typeMatches(String[] linkTypeIds, String linkTypeId) {
        if (linkTypeIds == null) {
            return true;
        }
        for (String id : linkTypeIds) {
            if (id.equals(linkTypeId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean refMatches(IReference[] refs, IReference ref) {
        if (refs == null) {
            return true;
        }
        for (IReference candidate : refs) {
            if (sameReference(candidate, ref)) {
                return true;
            }
        }
        return false;
    }

    /** Item references match on the item id, URI references on the URI. */
    private static boolean sameReference(IReference a, IReference b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.isItemReference() && b.isItemReference()) {
            return ((IItemReference) a).getReferencedItem().sameItemId(((IItemReference) b).getReferencedItem());
        }
        if (a.isURIReference() && b.isURIReference()) {
            return String.valueOf(((IURIReference) a).getURI()).equals(String.valueOf(((IURIReference) b).getURI()));
        }
        return false;
    }

    private static final class Collection extends ArrayList<ILink> implements ILinkCollection {

        private static final long serialVersionUID = 1L;

        Collection(List<ILink> links) {
            super(links);
        }
    }

    private static final class Page implements ILinkQueryPage {

        private final Collection links;

        Page(List<ILink> links) {
            this.links = new Collection(links);
        }

        public ILinkCollection getLinks() {
            return links;
        }

        public int getResultSize() {
            return links.size();
        }

        public boolean hasNext() {
            return false;
        }

        public ILinkQueryPage next() {
            throw new NoSuchElementException("A link query gives a single page"); //$NON-NLS-1$
        }
    }
}
