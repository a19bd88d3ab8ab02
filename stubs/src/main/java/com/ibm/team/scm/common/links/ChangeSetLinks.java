// Stand-in for the source-control API library: ChangeSetLinks: finds the links whose source is a
// change set and sums a link up for display.
package com.ibm.team.scm.common.links;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.providers.ProviderFactory;

public class ChangeSetLinks {

    /** The links of the given types whose source is the change set, over all pages of the query. */
    public static List<ILink> findLinks(ProviderFactory factory, IChangeSetHandle changeSet, String[] linkTypeIds,
            IProgressMonitor monitor) throws TeamRepositoryException {
        IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(changeSet);
        List<ILink> result = new ArrayList<ILink>();
        ILinkQueryPage page = factory.getLinkProvider().findLinksBySource(linkTypeIds, source, monitor);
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
}
