// Stand-in for the source-control API library: data-transfer object ChangeHistorySyncReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.internal.dto2.ComponentEquivalentsEntry;
import java.util.List;

public interface ChangeHistorySyncReport extends IChangeHistorySyncReport {
    void setLocal(IWorkspaceHandle value);
    void setRemote(IWorkspaceHandle value);
    void setLocalTime(long value);
    void setRemoteTime(long value);
    void setCompareFlags(int value);
    void setRemoteRepositoryInfo(IRepositoryDescriptor value);
    List<IComponentHandle> getLocalComponents();
    List<IComponentHandle> getRemoteComponents();
    List<IComponentHandle> getReplacedComponents();
    List<BasisMapping> getLocalBases();
    List<BasisMapping> getRemoteBases();
    List<BasisMapping> getCommonComponentBaselines();
    List<ComponentEquivalentsEntry> getEquivalents();
    List<ComponentChangeSetEntry> getIncomingComponentChangeSetEntries();
    List<ComponentChangeSetEntry> getOutgoingComponentChangeSetEntries();
    List<ComponentChangeSetEntry> getIncomingComponentChangeSetEntriesAfterBasis();
    List<ComponentChangeSetEntry> getOutgoingComponentChangeSetEntriesAfterBasis();
    List<ComponentBaselineEntry> getIncomingComponentBaselineEntries();
    List<ComponentBaselineEntry> getOutgoingComponentBaselineEntries();
}
