// Stand-in for the source-control API library: ChangeSetLinks: finds the links whose source is a
// change set, sums a link up for display, labels link targets and writes the extra info of a link end.
package com.ibm.team.scm.common.links;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.providers.LinkProvider;
import com.ibm.team.scm.common.providers.ProviderFactory;

public class ChangeSetLinks {

    /** The links of the given types whose source is the change set, over all pages of the query. */
    public static List<ILink> findLinks(ProviderFactory factory, IChangeSetHandle changeSet, String[] linkTypeIds,
            IProgressMonitor monitor) throws TeamRepositoryException {
        return findLinks(factory.getLinkProvider(), changeSet, linkTypeIds, monitor);
    }

    public static List<ILink> findLinks(LinkProvider linkProvider, IChangeSetHandle changeSet, String[] linkTypeIds,
            IProgressMonitor monitor) throws TeamRepositoryException {
        IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(changeSet);
        List<ILink> result = new ArrayList<ILink>();
        ILinkQueryPage page = linkProvider.findLinksBySource(linkTypeIds, source, monitor);
        while (true) {
            result.addAll(page.getLinks());
            if (!page.hasNext()) {
                return result;
            }
            page = page.next();
        }
    }

    /**
     * The summary of a link as XML text: the comment of its target, escaped; null when the target
     * has no comment.
     */
    public static String summarizeLink(ProviderFactory factory, ILink link, IProgressMonitor monitor) {
        String comment = link.getTargetRef().getComment();
        return comment == null ? null : XMLString.createFromPlainText(comment).getXMLText();
    }

    /** The extra info of a link end in another repository: "<repository id>|<repository URI>". */
    public static String serializeExtraInfo(String repositoryUri, UUID repositoryId) {
        return repositoryId.getUuidValue() + '|' + repositoryUri;
    }

    /**
     * A label for any item: its type name, its id attribute when it has one, then ": " and the
     * first of its name, summary, title or comment (its item id when it has none of them).
     */
    public static String describe(IItem item) {
        StringBuilder label = new StringBuilder(item.getItemType().getName());
        EObject object = (EObject) item;
        Object id = value(object, "id"); //$NON-NLS-1$
        if (id != null) {
            label.append(' ').append(id);
        }
        label.append(": "); //$NON-NLS-1$
        for (String feature : new String[] { "name", "summary", "title", "comment" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            Object text = value(object, feature);
            if (text != null) {
                return label.append(text).toString();
            }
        }
        return label.append(item.getItemId().getUuidValue()).toString();
    }

    private static Object value(EObject object, String featureName) {
        EStructuralFeature feature = object.eClass().getEStructuralFeature(featureName);
        return feature == null || feature.isMany() ? null : object.eGet(feature);
    }
}
