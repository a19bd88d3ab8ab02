// Stand-in for the source-control API library: the plain implementation of ScmChangeSet, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChange;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSet;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmOslcLink;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmReason;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds whatever its setters store, with no checks; the three lists start empty, and each getter
 * returns the same list this object keeps, so adding to it changes this object.
 */
public class ScmChangeSetImpl implements ScmChangeSet {

    private String itemId;
    private String authorId;
    private String comment;
    private String componentItemId;
    private Date dateModified;
    private final List<ScmChange> changes = new ArrayList<ScmChange>();
    private final List<ScmReason> reasons = new ArrayList<ScmReason>();
    private final List<ScmOslcLink> oslcLinks = new ArrayList<ScmOslcLink>();

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComponentItemId() {
        return componentItemId;
    }

    public void setComponentItemId(String componentItemId) {
        this.componentItemId = componentItemId;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public List<ScmChange> getChanges() {
        return changes;
    }

    public List<ScmReason> getReasons() {
        return reasons;
    }

    public List<ScmOslcLink> getOslcLinks() {
        return oslcLinks;
    }
}
