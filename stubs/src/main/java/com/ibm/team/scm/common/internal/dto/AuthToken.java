// Stand-in for the source-control API library: the authentication token presented to another
// repository.
package com.ibm.team.scm.common.internal.dto;

public interface AuthToken {
    String getUserid();
    void setUserid(String value);
    String getTruth();
    void setTruth(String value);
}
