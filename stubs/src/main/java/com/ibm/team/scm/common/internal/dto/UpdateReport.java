// Stand-in for the source-control API library: data-transfer object UpdateReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.dto.IComponentDeltaReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.dto.IUpdateReport;
import java.util.List;

public interface UpdateReport extends IUpdateReport {
    long getStateBefore();
    void setStateBefore(long value);
    void setStateAfter(long value);
    void setRemoteRepositoryInfo(IRepositoryDescriptor value);
    List<ItemUpdateReport> getIncidentalUpdates();
    List<ItemConflictReport> getConflicts();
    List<IComponentDeltaReport> getComponentDeltas();
    List<ComponentStateSummary> getComponentStateSummaries();
    List<ComponentStateSummary> getComponentStateSummariesBefore();
    /** @return the item updates; the list also takes copies made with EcoreUtil */
    ItemUpdateReportList getUpdates();
    /** @return the item updates of the report's components: the same list as getUpdates */
    List<ItemUpdateReport> getComponentUpdates();
    /** @return the conflicts, as the public reports */
    List<IItemConflictReport> conflicts();
    /** @return whether the update leaves conflicts */
    boolean hasErrors();
    /** @return the item updates, as the public reports */
    List<IItemUpdateReport> updates();
    /** @return the component states before the update */
    List<ComponentStateSummary> getComponentStatesBefore();
}
