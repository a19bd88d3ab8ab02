// Stand-in for the source-control API library: the plain implementation of UpdateReport; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IComponentDeltaReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReportList;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import java.util.ArrayList;
import java.util.List;

public class UpdateReportImpl implements UpdateReport {
    private long stateBefore;
    private long stateAfter;
    private IRepositoryDescriptor remoteRepositoryInfo;
    private final List<ItemUpdateReport> incidentalUpdates = new ArrayList<>();
    private final List<ItemConflictReport> conflicts = new ArrayList<>();
    private final List<IComponentDeltaReport> componentDeltas = new ArrayList<>();
    private final List<ComponentStateSummary> componentStateSummaries = new ArrayList<>();
    private final List<ComponentStateSummary> componentStateSummariesBefore = new ArrayList<>();

    @Override
    public long getStateBefore() {
        return stateBefore;
    }

    @Override
    public void setStateBefore(long value) {
        this.stateBefore = value;
    }

    @Override
    public void setStateAfter(long value) {
        this.stateAfter = value;
    }

    @Override
    public void setRemoteRepositoryInfo(IRepositoryDescriptor value) {
        this.remoteRepositoryInfo = value;
    }

    @Override
    public List<ItemUpdateReport> getIncidentalUpdates() {
        return incidentalUpdates;
    }

    @Override
    public List<ItemConflictReport> getConflicts() {
        return conflicts;
    }

    @Override
    public List<IComponentDeltaReport> getComponentDeltas() {
        return componentDeltas;
    }

    @Override
    public List<ComponentStateSummary> getComponentStateSummaries() {
        return componentStateSummaries;
    }

    @Override
    public List<ComponentStateSummary> getComponentStateSummariesBefore() {
        return componentStateSummariesBefore;
    }

    private final ItemUpdateReportList updates = new ItemUpdateReportList();

    @Override
    public ItemUpdateReportList getUpdates() {
        return updates;
    }

    @Override
    public List<ItemUpdateReport> getComponentUpdates() {
        return updates;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<IItemUpdateReport> updates() {
        return (List) updates;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<IItemConflictReport> conflicts() {
        return (List) conflicts;
    }

    @Override
    public boolean hasErrors() {
        return !conflicts.isEmpty();
    }

    @Override
    public List<ComponentStateSummary> getComponentStatesBefore() {
        return componentStateSummariesBefore;
    }

    @Override
    public List<IComponentHandle> getAffectedComponents() {
        List<IComponentHandle> result = new ArrayList<>();
        for (IItemUpdateReport update : updates()) {
            boolean known = false;
            for (IComponentHandle component : result) {
                known |= component.sameItemId(update.getComponent());
            }
            if (!known) {
                result.add(update.getComponent());
            }
        }
        return result;
    }

    @Override
    public List<IItemUpdateReport> getUpdatesForComponent(IComponentHandle component) {
        List<IItemUpdateReport> result = new ArrayList<>();
        for (IItemUpdateReport update : updates()) {
            if (update.getComponent().sameItemId(component)) {
                result.add(update);
            }
        }
        return result;
    }
}
