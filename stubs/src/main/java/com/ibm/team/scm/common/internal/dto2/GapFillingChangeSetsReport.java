// Stand-in for the source-control API library: data-transfer object GapFillingChangeSetsReport.
package com.ibm.team.scm.common.internal.dto2;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;

public interface GapFillingChangeSetsReport extends IGapFillingChangeSetsReport {
    void setComponent(IComponentHandle value);
}
