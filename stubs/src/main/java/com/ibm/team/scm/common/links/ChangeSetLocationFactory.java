// Stand-in for the source-control API library: ChangeSetLocationFactory: makes the link end that
// stands for a change set in a workspace, and the label that names a change set.
package com.ibm.team.scm.common.links;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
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
}
