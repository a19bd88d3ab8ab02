// Stand-in for the source-control API library: data-transfer object IChangeHistorySyncReport.
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import java.util.List;

public interface IChangeHistorySyncReport {
    List<IComponentHandle> localComponents();
    List<IComponentHandle> remoteComponents();
    List<IChangeSetHandle> incomingChangeSets(IComponentHandle component);
    List<IChangeSetHandle> outgoingChangeSets(IComponentHandle component);
    List<IBaselineHandle> incomingBaselines(IComponentHandle component);
    List<IBaselineHandle> outgoingBaselines(IComponentHandle component);
}
