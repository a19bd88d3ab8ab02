// Stand-in for the source-control API library: the plain implementation of
// ConsolidatedChangesComponentReport; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetInfo;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangesComponentReport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConsolidatedChangesComponentReportImpl implements ConsolidatedChangesComponentReport {
    private UUID componentId;
    private String componentName;
    private int inaccessibleCount;
    private IPagedFetchDescriptor nextPageDescriptor;
    private boolean complete;
    private final List<UUID> parents = new ArrayList<>();

    @Override
    public UUID getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(UUID value) {
        this.componentId = value;
    }

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public void setComponentName(String value) {
        this.componentName = value;
    }

    @Override
    public int getInaccessibleCount() {
        return inaccessibleCount;
    }

    @Override
    public void setInaccessibleCount(int value) {
        this.inaccessibleCount = value;
    }

    @Override
    public IPagedFetchDescriptor getNextPageDescriptor() {
        return nextPageDescriptor;
    }

    @Override
    public void setNextPageDescriptor(IPagedFetchDescriptor value) {
        this.nextPageDescriptor = value;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public void setComplete(boolean value) {
        this.complete = value;
    }

    /** The parent folders: one list, which the report's readers see as its parent folder ids. */
    @Override
    public List<UUID> getParentFolderIds() {
        return parents;
    }

    @Override
    public List<UUID> getParents() {
        return parents;
    }

    private final Map<UUID, IConsolidatedChangeSetInfo> changeSets = new LinkedHashMap<>();
    private final Map<UUID, IConsolidatedItemChanges> items = new LinkedHashMap<>();

    @Override
    public Map<UUID, IConsolidatedChangeSetInfo> getChangeSets() {
        return changeSets;
    }

    @Override
    public Map<UUID, IConsolidatedItemChanges> getItems() {
        return items;
    }

    @Override
    public Collection<UUID> getChangeSetIds() {
        return changeSets.keySet();
    }

    @Override
    public IConsolidatedChangeSetInfo getChangeSetInfo(UUID changeSetId) {
        return changeSets.get(changeSetId);
    }

    @Override
    public Collection<UUID> getVersionableIds() {
        return items.keySet();
    }

    @Override
    public IConsolidatedItemChanges getChangesReport(UUID versionableId) {
        return items.get(versionableId);
    }
}
