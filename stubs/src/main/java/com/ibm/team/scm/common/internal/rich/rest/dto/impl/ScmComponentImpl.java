// Stand-in for the source-control API library: the plain implementation of ScmComponent, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import java.util.Date;

public class ScmComponentImpl implements ScmComponent {

    private String itemId;
    private String name;
    private String initialBaselineId;
    private String rootFolderId;
    private Date dateModified;
    private ScmHandle owner;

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

    public String getInitialBaselineId() {
        return initialBaselineId;
    }

    public void setInitialBaselineId(String initialBaselineId) {
        this.initialBaselineId = initialBaselineId;
    }

    public String getRootFolderId() {
        return rootFolderId;
    }

    public void setRootFolderId(String rootFolderId) {
        this.rootFolderId = rootFolderId;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public ScmHandle getOwner() {
        return owner;
    }

    public void setOwner(ScmHandle owner) {
        this.owner = owner;
    }
}
