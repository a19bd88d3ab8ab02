// Stand-in for the source-control API library: a component as the rich-client REST API shows it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.Date;

public interface ScmComponent {

    String getItemId();

    void setItemId(String itemId);

    String getName();

    void setName(String name);

    String getInitialBaselineId();

    void setInitialBaselineId(String initialBaselineId);

    String getRootFolderId();

    void setRootFolderId(String rootFolderId);

    Date getDateModified();

    void setDateModified(Date dateModified);

    ScmHandle getOwner();

    void setOwner(ScmHandle owner);
}
