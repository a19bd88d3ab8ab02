// Stand-in for the source-control API library: the status of one stored content: present, not found,
// not readable, or deleted (with when and by whom).
package com.ibm.team.scm.common;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IContributorHandle;

public class ContentStatusResponse {

    private final IVersionedContentService.ContentStatus contentStatus;
    private final Timestamp deletedDate;
    private final IContributorHandle deletedBy;

    public ContentStatusResponse(IVersionedContentService.ContentStatus contentStatus, Timestamp deletedDate,
            IContributorHandle deletedBy) {
        this.contentStatus = contentStatus;
        this.deletedDate = deletedDate;
        this.deletedBy = deletedBy;
    }

    public IVersionedContentService.ContentStatus getContentStatus() {
        return contentStatus;
    }

    public Timestamp getDeletedDate() {
        return deletedDate;
    }

    public IContributorHandle getDeletedBy() {
        return deletedBy;
    }
}
