// Stand-in for the source-control API library: data-transfer object WorkspaceSearchCriteria.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;

/**
 * Kind, optional name, owner, flow and date filters.
 */
public interface WorkspaceSearchCriteria extends IWorkspaceSearchCriteria {
    WorkspaceEnum getKind();
    DateRange getOptionalDateRange();
    FlowFilter getOptionalFlowFilter();
    NameFilter getOptionalNameFilter();
    NameFilter getOptionalOwnerNameFilter();
    boolean isNameUnion();
    boolean isOldestFirst();
}
