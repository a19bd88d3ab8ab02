// Stand-in for the source-control API library: the plain implementation of ScmSnapshot, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributor;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmSnapshot;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspace;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Getters return their setters' last values, or null before any set; getBaselineItemIds has no
 * setter and returns its one live list, empty at first, for callers to fill in place.
 */
public class ScmSnapshotImpl implements ScmSnapshot {

    private String itemId;
    private String name;
    private String comment;
    private ScmContributor creator;
    private Date creationDate;
    private Date modificationDate;
    private ScmWorkspace owner;
    private final List<String> baselineItemIds = new ArrayList<String>();

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ScmContributor getCreator() {
        return creator;
    }

    public void setCreator(ScmContributor creator) {
        this.creator = creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    public ScmWorkspace getOwner() {
        return owner;
    }

    public void setOwner(ScmWorkspace owner) {
        this.owner = owner;
    }

    public List<String> getBaselineItemIds() {
        return baselineItemIds;
    }
}
