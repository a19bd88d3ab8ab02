// Stand-in for the source-control API library: data-transfer object ComponentBaselineEntry.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;

public interface ComponentBaselineEntry {
    IComponentHandle getComponent();
    void setComponent(IComponentHandle value);
    List<IBaselineHandle> getBaselines();
}
