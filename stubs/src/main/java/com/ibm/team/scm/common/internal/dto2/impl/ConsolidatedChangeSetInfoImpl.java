// Stand-in for the source-control API library: the plain implementation of
// ConsolidatedChangeSetInfo; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangeSetInfo;
import java.util.Date;

public class ConsolidatedChangeSetInfoImpl implements ConsolidatedChangeSetInfo {
    private UUID itemId;
    private IContributorHandle author;
    private String comment;
    private Date lastChangeDate;
    private boolean active;
    private Date lastUpdateDate;

    @Override
    public UUID getItemId() {
        return itemId;
    }

    @Override
    public void setItemId(UUID value) {
        this.itemId = value;
    }

    @Override
    public IContributorHandle getAuthor() {
        return author;
    }

    @Override
    public void setAuthor(IContributorHandle value) {
        this.author = value;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String value) {
        this.comment = value;
    }

    @Override
    public Date getLastChangeDate() {
        return lastChangeDate;
    }

    @Override
    public void setLastChangeDate(Date value) {
        this.lastChangeDate = value;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean value) {
        this.active = value;
    }

    @Override
    public void setLastUpdateDate(Date value) {
        this.lastUpdateDate = value;
    }
}
