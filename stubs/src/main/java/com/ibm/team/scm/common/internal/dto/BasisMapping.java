// Stand-in for the source-control API library: data-transfer object BasisMapping.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;

public interface BasisMapping {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    IBaselineHandle getBaseline();
    void setBaseline(IBaselineHandle value);
}
