// Stand-in for the source-control API library: the plain implementation of ScmWorkspace, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspace;
import java.util.Date;

/**
 * Getters return their setters' last values: null for objects and false for stream before any set;
 * the Date is kept uncopied.
 */
public class ScmWorkspaceImpl implements ScmWorkspace {

    private String itemId;
    private String name;
    private String description;
    private ScmHandle owner;
    private Date dateModified;
    private boolean stream;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ScmHandle getOwner() {
        return owner;
    }

    public void setOwner(ScmHandle owner) {
        this.owner = owner;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }
}
