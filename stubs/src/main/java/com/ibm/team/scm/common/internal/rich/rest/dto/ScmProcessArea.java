// Stand-in for the source-control API library: a project or team area as the rich-client REST API
// shows it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.Date;

public interface ScmProcessArea {

    String getItemId();

    void setItemId(String itemId);

    String getItemType();

    void setItemType(String itemType);

    String getItemNamespace();

    void setItemNamespace(String itemNamespace);

    String getName();

    void setName(String name);

    Date getDateModified();

    void setDateModified(Date dateModified);

    String getProjectAreaId();

    void setProjectAreaId(String projectAreaId);
}
