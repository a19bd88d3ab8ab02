// Stand-in for the source-control API library: a change set as the REST API shows it, with its
// author, the workspace and component it is shown in, and the reasons (linked work items) for it.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public interface ChangeSetDTO extends IVirtual {

    String getItemId();

    void setItemId(String itemId);

    String getComment();

    void setComment(String comment);

    Timestamp getDateModified();

    void setDateModified(Timestamp dateModified);

    ContributorDTO getAuthor();

    void setAuthor(ContributorDTO author);

    IComponent getComponent();

    void setComponent(IComponent component);

    Date getDateAdded();

    void setDateAdded(Date dateAdded);

    ContributorDTO getAddedBy();

    void setAddedBy(ContributorDTO addedBy);

    IWorkspace getWorkspace();

    void setWorkspace(IWorkspace workspace);

    List<ReasonDTO> getReasons();
}
