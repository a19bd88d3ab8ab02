// Stand-in for the host platform: one user id of a contributor record.
package com.ibm.team.repository.common.model;

public interface ContributorUserId extends Helper {

    String getUserId();

    void setUserId(String userId);
}
