// Stand-in for the source-control API library: data-transfer object ComponentizedAncestorReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import java.util.List;

public interface ComponentizedAncestorReport extends IComponentizedAncestorList {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    List getReports();
}
