// Stand-in for the source-control API library: the plain implementation of
// ConsolidatedChangeSetsPathReport; holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IConsolidatedParentPathInfo;
import com.ibm.team.scm.common.internal.dto2.ConsolidatedChangeSetsPathReport;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsolidatedChangeSetsPathReportImpl implements ConsolidatedChangeSetsPathReport {
    private UUID componentId;

    @Override
    public UUID getComponentId() {
        return componentId;
    }

    @Override
    public void setComponentId(UUID value) {
        this.componentId = value;
    }

    private final Map<UUID, IConsolidatedParentPathInfo> parents = new LinkedHashMap<>();

    @Override
    public Map<UUID, IConsolidatedParentPathInfo> getParents() {
        return parents;
    }

    @Override
    public Collection<UUID> getParentFolderIds() {
        return parents.keySet();
    }

    @Override
    public IConsolidatedParentPathInfo getParentInfo(UUID parentFolderId) {
        return parents.get(parentFolderId);
    }
}
