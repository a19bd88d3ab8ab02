// Stand-in for the source-control API library: data-transfer object ScmQuery.
package com.ibm.team.scm.common.internal.dto;

import java.util.List;

public interface ScmQuery {
    String getOperation();
    void setOperation(String value);
    List<Object> getChildren();
}
