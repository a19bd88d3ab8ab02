// Stand-in for the source-control API library: data-transfer object BaselineSetSearchCriteria.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;

public interface BaselineSetSearchCriteria extends IBaselineSetSearchCriteria {
    DateRange getOptionalDateRange();
    NameFilter getOptionalNameFilter();
    IProcessAreaHandle getOptionalProcessArea();
    IWorkspaceHandle getOptionalWorkspace();
}
