// Stand-in for the source-control API library: ChangeSetLocationFactory: makes the link end that
// stands for a change set in a workspace, its web location, and the labels that name a change set.
package com.ibm.team.scm.common.links;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.providers.ItemProvider;

public class ChangeSetLocationFactory {

    /**
     * A reference to the change set whose comment is the change set's label and whose extra info
     * is the id of the workspace it was seen in (none when {@code workspace} is null).
     */
    public static IReference createChangeSetItemReference(ItemProvider itemProvider, IChangeSetHandle changeSet,
            IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException {
        IChangeSet cs = (IChangeSet) itemProvider.fetchItem(changeSet, monitor);
        String extraInfo = workspace == null ? null : workspace.getItemId().getUuidValue();
        return IReferenceFactory.INSTANCE.createReferenceToItem(changeSet, getFullContextLabel(cs, " "), extraInfo); //$NON-NLS-1$
    }

    /** The comment of the change set with its lines joined by {@code separator}; empty when it has none. */
    public static String getFullContextLabel(IChangeSet changeSet, String separator) {
        String comment = changeSet.getComment();
        if (comment == null) {
            return ""; //$NON-NLS-1$
        }
        return String.join(separator, comment.trim().split("\\r?\\n")); //$NON-NLS-1$
    }

    /**
     * The web location of the change set, as seen in {@code workspace} (named in the query) when
     * it is given.
     */
    public static URI createChangeSetWebURL(IChangeSetHandle changeSet, IWorkspaceHandle workspace, String repositoryUri,
            IProgressMonitor monitor) {
        String query = workspace == null ? null : "workspaceItemId=" + workspace.getItemId().getUuidValue(); //$NON-NLS-1$
        return Location.itemLocation(changeSet, repositoryUri, query, null).toAbsoluteUri();
    }

    /** "<label> (<component>, <author>)", the label being the comment on one line. */
    public static String getDescription(IChangeSet changeSet, IComponent component, IContributor author) {
        return getFullContextLabel(changeSet, " ") + " (" + component.getName() + ", " + author.getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
