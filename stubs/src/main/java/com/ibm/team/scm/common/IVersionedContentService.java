// Stand-in for the source-control API library: the service that stores and serves file content by hash.
package com.ibm.team.scm.common;

public interface IVersionedContentService {

    /** The status of one stored content. */
    enum ContentStatus {
        PRESENT, NOT_FOUND, DELETED, PERMISSION_DENIED
    }
}
