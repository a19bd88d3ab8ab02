// Stand-in for the source-control API library: data-transfer object BaselineSearchCriteria.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;

public interface BaselineSearchCriteria extends IBaselineSearchCriteria {
    DateRange getOptionalDateRange();
    NameFilter getOptionalNameFilter();
    boolean isSetComponent();
    boolean isSetOptionalDateRange();
}
