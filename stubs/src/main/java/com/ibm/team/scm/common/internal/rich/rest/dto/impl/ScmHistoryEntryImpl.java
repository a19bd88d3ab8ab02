// Stand-in for the source-control API library: the plain implementation of ScmHistoryEntry, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScmHistoryEntryImpl implements ScmHistoryEntry {

    private String changeSetItemId;
    private String addedById;
    private Date dateAdded;
    private final List<String> predecessorChangeSetIds = new ArrayList<String>();

    public String getChangeSetItemId() {
        return changeSetItemId;
    }

    public void setChangeSetItemId(String changeSetItemId) {
        this.changeSetItemId = changeSetItemId;
    }

    public String getAddedById() {
        return addedById;
    }

    public void setAddedById(String addedById) {
        this.addedById = addedById;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public List<String> getPredecessorChangeSetIds() {
        return predecessorChangeSetIds;
    }
}
