// Stand-in for the source-control API library: a change set as the rich-client REST API shows it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.Date;
import java.util.List;

public interface ScmChangeSet {

    String getItemId();

    void setItemId(String itemId);

    String getAuthorId();

    void setAuthorId(String authorId);

    String getComment();

    void setComment(String comment);

    String getComponentItemId();

    void setComponentItemId(String componentItemId);

    Date getDateModified();

    void setDateModified(Date dateModified);

    List<ScmChange> getChanges();

    List<ScmReason> getReasons();

    List<ScmOslcLink> getOslcLinks();
}
