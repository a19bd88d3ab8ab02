// Stand-in for the source-control API library: the plain implementation of ChangeSetDTO, which
// holds the values set on it. It is a virtual (REST resource) whose EClass is named after the
// interface.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest.dto.ReasonDTO;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChangeSetDTOImpl extends VirtualImpl implements ChangeSetDTO {

    private String itemId;
    private String comment;
    private Timestamp dateModified;
    private ContributorDTO author;
    private IComponent component;
    private Date dateAdded;
    private ContributorDTO addedBy;
    private IWorkspace workspace;
    private final List<ReasonDTO> reasons = new ArrayList<ReasonDTO>();

    public ChangeSetDTOImpl() {
        super(ScmRestDtoPackage.eINSTANCE.getChangeSetDTO());
    }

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

    public Timestamp getDateModified() {
        return dateModified;
    }

    public void setDateModified(Timestamp dateModified) {
        this.dateModified = dateModified;
    }

    public ContributorDTO getAuthor() {
        return author;
    }

    public void setAuthor(ContributorDTO author) {
        this.author = author;
    }

    public IComponent getComponent() {
        return component;
    }

    public void setComponent(IComponent component) {
        this.component = component;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public ContributorDTO getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(ContributorDTO addedBy) {
        this.addedBy = addedBy;
    }

    public IWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(IWorkspace workspace) {
        this.workspace = workspace;
    }

    public List<ReasonDTO> getReasons() {
        return reasons;
    }
}
