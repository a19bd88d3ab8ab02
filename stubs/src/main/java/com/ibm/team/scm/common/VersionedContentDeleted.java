// Stand-in for the source-control API library: thrown when the content stored under a hash was deleted.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class VersionedContentDeleted extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    private final ContentHash contentHash;

    public VersionedContentDeleted(String message, ContentHash contentHash) {
        super(message);
        this.contentHash = contentHash;
    }

    public ContentHash getContentHash() {
        return contentHash;
    }
}
