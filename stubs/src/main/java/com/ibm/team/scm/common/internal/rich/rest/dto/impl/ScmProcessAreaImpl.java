// Stand-in for the source-control API library: the plain implementation of ScmProcessArea, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessArea;
import java.util.Date;

/**
 * Getters return their setters' last values, or null before any set; the Date is kept as passed,
 * not copied.
 */
public class ScmProcessAreaImpl implements ScmProcessArea {

    private String itemId;
    private String itemType;
    private String itemNamespace;
    private String name;
    private Date dateModified;
    private String projectAreaId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemNamespace() {
        return itemNamespace;
    }

    public void setItemNamespace(String itemNamespace) {
        this.itemNamespace = itemNamespace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public String getProjectAreaId() {
        return projectAreaId;
    }

    public void setProjectAreaId(String projectAreaId) {
        this.projectAreaId = projectAreaId;
    }
}
