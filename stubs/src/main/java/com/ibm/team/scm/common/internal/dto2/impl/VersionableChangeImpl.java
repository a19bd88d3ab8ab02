// Stand-in for the source-control API library: the plain implementation of VersionableChange;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.dto2.VersionableChange;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VersionableChangeImpl implements VersionableChange {
    private UUID id;
    private IVersionableHandle versionable;
    private String name;
    private int flags;
    private boolean resolved;
    private UUID beforeStateId;
    private UUID afterStateId;
    private UUID configurationStateId;
    private UUID dependsOnId;
    private final List<UUID> childChanges = new ArrayList<>();
    private final List<INameItemPair> parentPath = new ArrayList<>();

    /** Unless set, a change is known by the id of its versionable (the patch keys its changes by item). */
    @Override
    public UUID getId() {
        return id != null || versionable == null ? id : versionable.getItemId();
    }

    @Override
    public void setId(UUID value) {
        this.id = value;
    }

    @Override
    public IVersionableHandle getVersionable() {
        return versionable;
    }

    @Override
    public void setVersionable(IVersionableHandle value) {
        this.versionable = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String value) {
        this.name = value;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public void setFlags(int value) {
        this.flags = value;
    }

    @Override
    public boolean isResolved() {
        return resolved;
    }

    @Override
    public void setResolved(boolean value) {
        this.resolved = value;
    }

    @Override
    public UUID getBeforeStateId() {
        return beforeStateId;
    }

    @Override
    public void setBeforeStateId(UUID value) {
        this.beforeStateId = value;
    }

    @Override
    public UUID getAfterStateId() {
        return afterStateId;
    }

    @Override
    public void setAfterStateId(UUID value) {
        this.afterStateId = value;
    }

    @Override
    public UUID getConfigurationStateId() {
        return configurationStateId;
    }

    @Override
    public void setConfigurationStateId(UUID value) {
        this.configurationStateId = value;
    }

    @Override
    public UUID getDependsOnId() {
        return dependsOnId;
    }

    @Override
    public void setDependsOnId(UUID value) {
        this.dependsOnId = value;
    }

    @Override
    public List<IChangeDetail> getChanges() {
        return new ArrayList<>(detailedChanges.values());
    }

    @Override
    public List<UUID> getChildChanges() {
        return childChanges;
    }

    @Override
    public List<INameItemPair> getParentPath() {
        return parentPath;
    }

    private final Map<UUID, IChangeDetail> detailedChanges = new LinkedHashMap<>();

    @Override
    public Map<UUID, IChangeDetail> getDetailedChanges() {
        return detailedChanges;
    }

    @Override
    public IChangeDetail getChangeDetail(UUID id) {
        return detailedChanges.get(id);
    }

    @Override
    public IVersionableHandle getBeforeState() {
        return state(beforeStateId);
    }

    @Override
    public IVersionableHandle getAfterState() {
        return state(afterStateId);
    }

    @Override
    public IVersionableHandle getConfigurationState() {
        return state(configurationStateId);
    }

    private IVersionableHandle state(UUID stateId) {
        return stateId == null ? null : (IVersionableHandle) versionable.getItemType().createItemHandle(versionable.getItemId(), stateId);
    }

    @Override
    public IMoveChangeDetail getMoveChangeDetail() {
        for (IChangeDetail detail : detailedChanges.values()) {
            if (detail instanceof IMoveChangeDetail) {
                return (IMoveChangeDetail) detail;
            }
        }
        return null;
    }

    @Override
    public String[] getParentPathHint() {
        return names(parentPath);
    }

    @Override
    public int kind() {
        return flags & 0x3;
    }

    @Override
    public int changeType() {
        return flags & 0xC;
    }

    /** @return the names along a path, the root's (null) left out, or null for an empty path */
    static String[] names(List<INameItemPair> path) {
        if (path.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (INameItemPair pair : path) {
            if (pair.getName() != null) {
                names.add(pair.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
