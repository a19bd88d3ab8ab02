// Stand-in for the source-control API library: the plain implementation of AuthToken; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.AuthToken;

public class AuthTokenImpl implements AuthToken {
    private String userid;
    private String truth;

    @Override
    public String getUserid() {
        return userid;
    }

    @Override
    public void setUserid(String value) {
        this.userid = value;
    }

    @Override
    public String getTruth() {
        return truth;
    }

    @Override
    public void setTruth(String value) {
        this.truth = value;
    }
}
