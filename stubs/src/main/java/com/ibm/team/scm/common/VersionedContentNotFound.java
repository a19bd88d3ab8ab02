// Stand-in for the source-control API library: thrown when no content is stored under a hash.
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public class VersionedContentNotFound extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    private final ContentHash contentHash;

    public VersionedContentNotFound(String message, ContentHash contentHash) {
        super(message);
        this.contentHash = contentHash;
    }

    public ContentHash getContentHash() {
        return contentHash;
    }
}
