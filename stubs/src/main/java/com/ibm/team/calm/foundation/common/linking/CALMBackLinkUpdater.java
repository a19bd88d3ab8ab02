// Stand-in for the host's linking library: writes back-links (from linked resources on other
// servers back to a source URI). This host can't reach other servers, so it writes none.
package com.ibm.team.calm.foundation.common.linking;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.repository.common.TeamRepositoryException;

public class CALMBackLinkUpdater {

    public enum OperationType {
        ADD
    }

    /** One back-link to write on a linked resource. */
    public static class BackLinkChange {
        private final String resourceUri;
        private final String linkTypeId;
        private final OperationType operation;

        public BackLinkChange(String resourceUri, String linkTypeId, OperationType operation) {
            this.resourceUri = resourceUri;
            this.linkTypeId = linkTypeId;
            this.operation = operation;
        }
    }

    private final String sourceUri;
    private final String comment;

    public CALMBackLinkUpdater(String sourceUri, String comment) {
        this.sourceUri = sourceUri;
        this.comment = comment;
    }

    /**
     * Each back-link is written by an HTTP request to the server that holds the linked resource.
     * No request leaves this host, so any change fails; an empty list has nothing to write.
     */
    public IStatus updateBacklinks(IHttpClient client, List<BackLinkChange> changes, boolean flag)
            throws TeamRepositoryException {
        if (changes.isEmpty()) {
            return Status.OK_STATUS;
        }
        BackLinkChange first = changes.get(0);
        throw new TeamRepositoryException("Cannot write a back-link to " + sourceUri + " on " //$NON-NLS-1$ //$NON-NLS-2$
                + first.resourceUri + ": this host can't reach other servers"); //$NON-NLS-1$
    }
}
