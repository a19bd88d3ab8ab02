// Stand-in for the source-control API library: the plain implementation of CurrentPatch; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto2.CurrentPatch;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CurrentPatchImpl implements CurrentPatch {
    private IWorkspaceHandle workspace;
    private IComponentHandle component;
    private IChangeSetSource source;
    private UUID targetChangeSetId;

    @Override
    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    @Override
    public void setWorkspace(IWorkspaceHandle value) {
        this.workspace = value;
    }

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public IChangeSetSource getSource() {
        return source;
    }

    @Override
    public void setSource(IChangeSetSource value) {
        this.source = value;
    }

    @Override
    public void setTargetChangeSetId(UUID value) {
        this.targetChangeSetId = value;
    }

    private final Map<UUID, IVersionableChange> versionableChangesMap = new LinkedHashMap<>();

    @Override
    public Map<UUID, IVersionableChange> getVersionableChangesMap() {
        return versionableChangesMap;
    }

    @Override
    public IVersionableChange getVersionableChange(UUID id) {
        return versionableChangesMap.get(id);
    }

    @Override
    public List<IVersionableChange> getVersionableChanges() {
        return new ArrayList<>(versionableChangesMap.values());
    }

    @Override
    public UUID getSourceId() {
        return source == null ? null : source.getSourceId();
    }

    @Override
    public IChangeSetHandle getTargetChangeSet() {
        return targetChangeSetId == null ? null : (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(targetChangeSetId, null);
    }
}
