// Stand-in for the source-control API library: data-transfer object ComponentSearchCriteria.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IComponentSearchCriteria;

public interface ComponentSearchCriteria extends IComponentSearchCriteria {
    DateRange getOptionalDateRange();
    NameFilter getOptionalNameFilter();
    boolean isOldestFirst();
}
