// Stand-in for the source-control API library: data-transfer object IComponentLockReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;

public interface IComponentLockReport {
    IComponentHandle getComponent();
    List<IVersionableLock> getLocks();
}
