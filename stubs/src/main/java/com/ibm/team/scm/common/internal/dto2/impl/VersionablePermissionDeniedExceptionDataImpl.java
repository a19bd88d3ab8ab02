// Stand-in for the source-control API library: the plain implementation of
// VersionablePermissionDeniedExceptionData; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.VersionablePermissionDeniedExceptionData;

public class VersionablePermissionDeniedExceptionDataImpl implements VersionablePermissionDeniedExceptionData {
    private String aml;

    @Override
    public void setAml(String value) {
        this.aml = value;
    }
}
