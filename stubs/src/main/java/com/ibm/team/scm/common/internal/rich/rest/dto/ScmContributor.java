// Stand-in for the source-control API library: a contributor (user) as the rich-client REST API
// shows it.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.Date;

public interface ScmContributor {

    String getItemId();

    void setItemId(String itemId);

    String getUserId();

    void setUserId(String userId);

    String getName();

    void setName(String name);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    Date getDateModified();

    void setDateModified(Date dateModified);
}
