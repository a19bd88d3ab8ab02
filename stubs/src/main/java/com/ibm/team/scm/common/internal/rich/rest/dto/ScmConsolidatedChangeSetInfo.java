// Stand-in for the source-control API library: a change set in a consolidated changes report.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.Date;

public interface ScmConsolidatedChangeSetInfo {

    String getItemId();

    void setItemId(String itemId);

    String getComment();

    void setComment(String comment);

    ScmHandle getAuthor();

    void setAuthor(ScmHandle author);

    Date getLastChangeDate();

    void setLastChangeDate(Date lastChangeDate);

    boolean isActive();

    void setActive(boolean active);
}
