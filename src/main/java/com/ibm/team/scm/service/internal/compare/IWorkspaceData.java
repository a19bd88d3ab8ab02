/*
 * Describes one workspace in a comparison: its handle, whether it is distributed, its component
 * ids, a per-component descriptor, its time and a way to update component info from a sync report.
 * The LOCAL value here is 0, unlike EraTracker's LOCAL value of 2, so the two constant sets cannot
 * be used in place of each other.
 */
package com.ibm.team.scm.service.internal.compare;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.Collection;
import java.util.Set;

public interface IWorkspaceData {
    public static final int LOCAL = 0;
    public static final int REMOTE = 1;

    public boolean isDistributed();

    public IWorkspaceHandle getWorkspaceHandle();

    public void updateWorkspaceComponentInfo(ChangeHistorySyncReport syncReport, Collection<WorkspaceUtils.WorkspaceComponentEntries> components) throws TeamRepositoryException;

    public Set<UUID> getComponentIds();

    public void addChangeHistoryTimeDependency(UUID uuid) throws TeamRepositoryException;

    public IComponentData getChangeHistoryDescriptor(UUID uuid) throws TeamRepositoryException;
    
    public long getWorkspaceTime();

    public void dispose();
}
