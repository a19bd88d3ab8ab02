// Stand-in for the source-control API library: the plain implementation of
// ScmConsolidatedChangeSetInfo, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmConsolidatedChangeSetInfo;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import java.util.Date;

public class ScmConsolidatedChangeSetInfoImpl implements ScmConsolidatedChangeSetInfo {

    private String itemId;
    private String comment;
    private ScmHandle author;
    private Date lastChangeDate;
    private boolean active;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ScmHandle getAuthor() {
        return author;
    }

    public void setAuthor(ScmHandle author) {
        this.author = author;
    }

    public Date getLastChangeDate() {
        return lastChangeDate;
    }

    public void setLastChangeDate(Date lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
