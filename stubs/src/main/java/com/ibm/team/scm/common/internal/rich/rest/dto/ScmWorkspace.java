// Stand-in for the source-control API library: a workspace or stream as the rich-client REST API
// shows it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.Date;

public interface ScmWorkspace {

    String getItemId();

    void setItemId(String itemId);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    ScmHandle getOwner();

    void setOwner(ScmHandle owner);

    Date getDateModified();

    void setDateModified(Date dateModified);

    boolean isStream();

    void setStream(boolean stream);
}
