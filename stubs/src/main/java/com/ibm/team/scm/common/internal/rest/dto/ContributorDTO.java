// Stand-in for the source-control API library: a contributor (user) as the REST API shows it.
package com.ibm.team.scm.common.internal.rest.dto;

public interface ContributorDTO {

    String getItemId();

    void setItemId(String itemId);

    String getUserId();

    void setUserId(String userId);

    String getName();

    void setName(String name);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);
}
