// Stand-in for the source-control API library: data-transfer object
// VersionablePermissionDeniedExceptionData.
package com.ibm.team.scm.common.internal.dto2;

public interface VersionablePermissionDeniedExceptionData {
    void setAml(String value);
}
