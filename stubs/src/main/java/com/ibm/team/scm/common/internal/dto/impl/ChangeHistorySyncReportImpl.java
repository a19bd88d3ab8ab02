// Stand-in for the source-control API library: the plain implementation of
// ChangeHistorySyncReport; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.internal.dto.BasisMapping;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto.ComponentBaselineEntry;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetEntry;
import com.ibm.team.scm.common.internal.dto2.ComponentEquivalentsEntry;
import java.util.ArrayList;
import java.util.List;

public class ChangeHistorySyncReportImpl implements ChangeHistorySyncReport {
    private IWorkspaceHandle local;
    private IWorkspaceHandle remote;
    private long localTime;
    private long remoteTime;
    private int compareFlags;
    private IRepositoryDescriptor remoteRepositoryInfo;
    private final List<IComponentHandle> localComponents = new ArrayList<>();
    private final List<IComponentHandle> remoteComponents = new ArrayList<>();
    private final List<IComponentHandle> replacedComponents = new ArrayList<>();
    private final List<BasisMapping> localBases = new ArrayList<>();
    private final List<BasisMapping> remoteBases = new ArrayList<>();
    private final List<BasisMapping> commonComponentBaselines = new ArrayList<>();
    private final List<ComponentEquivalentsEntry> equivalents = new ArrayList<>();
    private final List<ComponentChangeSetEntry> incomingComponentChangeSetEntries = new ArrayList<>();
    private final List<ComponentChangeSetEntry> outgoingComponentChangeSetEntries = new ArrayList<>();
    private final List<ComponentChangeSetEntry> incomingComponentChangeSetEntriesAfterBasis = new ArrayList<>();
    private final List<ComponentChangeSetEntry> outgoingComponentChangeSetEntriesAfterBasis = new ArrayList<>();
    private final List<ComponentBaselineEntry> incomingComponentBaselineEntries = new ArrayList<>();
    private final List<ComponentBaselineEntry> outgoingComponentBaselineEntries = new ArrayList<>();

    @Override
    public void setLocal(IWorkspaceHandle value) {
        this.local = value;
    }

    @Override
    public void setRemote(IWorkspaceHandle value) {
        this.remote = value;
    }

    @Override
    public void setLocalTime(long value) {
        this.localTime = value;
    }

    @Override
    public void setRemoteTime(long value) {
        this.remoteTime = value;
    }

    @Override
    public void setCompareFlags(int value) {
        this.compareFlags = value;
    }

    @Override
    public void setRemoteRepositoryInfo(IRepositoryDescriptor value) {
        this.remoteRepositoryInfo = value;
    }

    @Override
    public List<IComponentHandle> getLocalComponents() {
        return localComponents;
    }

    @Override
    public List<IComponentHandle> getRemoteComponents() {
        return remoteComponents;
    }

    @Override
    public List<IComponentHandle> getReplacedComponents() {
        return replacedComponents;
    }

    @Override
    public List<BasisMapping> getLocalBases() {
        return localBases;
    }

    @Override
    public List<BasisMapping> getRemoteBases() {
        return remoteBases;
    }

    @Override
    public List<BasisMapping> getCommonComponentBaselines() {
        return commonComponentBaselines;
    }

    @Override
    public List<ComponentEquivalentsEntry> getEquivalents() {
        return equivalents;
    }

    @Override
    public List<ComponentChangeSetEntry> getIncomingComponentChangeSetEntries() {
        return incomingComponentChangeSetEntries;
    }

    @Override
    public List<ComponentChangeSetEntry> getOutgoingComponentChangeSetEntries() {
        return outgoingComponentChangeSetEntries;
    }

    @Override
    public List<ComponentChangeSetEntry> getIncomingComponentChangeSetEntriesAfterBasis() {
        return incomingComponentChangeSetEntriesAfterBasis;
    }

    @Override
    public List<ComponentChangeSetEntry> getOutgoingComponentChangeSetEntriesAfterBasis() {
        return outgoingComponentChangeSetEntriesAfterBasis;
    }

    @Override
    public List<ComponentBaselineEntry> getIncomingComponentBaselineEntries() {
        return incomingComponentBaselineEntries;
    }

    @Override
    public List<ComponentBaselineEntry> getOutgoingComponentBaselineEntries() {
        return outgoingComponentBaselineEntries;
    }

    @Override
    public List<IComponentHandle> localComponents() {
        return localComponents;
    }

    @Override
    public List<IComponentHandle> remoteComponents() {
        return remoteComponents;
    }

    @Override
    public List<IChangeSetHandle> incomingChangeSets(IComponentHandle component) {
        return changeSets(incomingComponentChangeSetEntries, component);
    }

    @Override
    public List<IChangeSetHandle> outgoingChangeSets(IComponentHandle component) {
        return changeSets(outgoingComponentChangeSetEntries, component);
    }

    @Override
    public List<IBaselineHandle> incomingBaselines(IComponentHandle component) {
        return baselines(incomingComponentBaselineEntries, component);
    }

    @Override
    public List<IBaselineHandle> outgoingBaselines(IComponentHandle component) {
        return baselines(outgoingComponentBaselineEntries, component);
    }

    private static List<IChangeSetHandle> changeSets(List<ComponentChangeSetEntry> entries, IComponentHandle component) {
        List<IChangeSetHandle> result = new ArrayList<>();
        for (ComponentChangeSetEntry entry : entries) {
            if (entry.getComponent() != null && entry.getComponent().sameItemId(component)) {
                result.addAll(entry.getChangeSets());
            }
        }
        return result;
    }

    private static List<IBaselineHandle> baselines(List<ComponentBaselineEntry> entries, IComponentHandle component) {
        List<IBaselineHandle> result = new ArrayList<>();
        for (ComponentBaselineEntry entry : entries) {
            if (entry.getComponent() != null && entry.getComponent().sameItemId(component)) {
                result.addAll(entry.getBaselines());
            }
        }
        return result;
    }
}
