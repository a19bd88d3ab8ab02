// Stand-in for the source-control API library: the plain implementation of MoveChangeDetail; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.dto2.MoveChangeDetail;
import java.util.ArrayList;
import java.util.List;

public class MoveChangeDetailImpl implements MoveChangeDetail {
    private UUID id;
    private UUID parentId;
    private int flags;
    private boolean resolved;
    private String beforeName;
    private String afterName;
    private UUID beforeParentId;
    private UUID afterParentId;
    private final List<INameItemPair> beforeParentPath = new ArrayList<>();
    private final List<INameItemPair> afterParentPath = new ArrayList<>();

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public void setId(UUID value) {
        this.id = value;
    }

    @Override
    public UUID getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(UUID value) {
        this.parentId = value;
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
    public String getBeforeName() {
        return beforeName;
    }

    @Override
    public void setBeforeName(String value) {
        this.beforeName = value;
    }

    @Override
    public String getAfterName() {
        return afterName;
    }

    @Override
    public void setAfterName(String value) {
        this.afterName = value;
    }

    @Override
    public UUID getBeforeParentId() {
        return beforeParentId;
    }

    @Override
    public void setBeforeParentId(UUID value) {
        this.beforeParentId = value;
    }

    @Override
    public UUID getAfterParentId() {
        return afterParentId;
    }

    @Override
    public void setAfterParentId(UUID value) {
        this.afterParentId = value;
    }

    @Override
    public List<INameItemPair> getBeforeParentPath() {
        return beforeParentPath;
    }

    @Override
    public List<INameItemPair> getAfterParentPath() {
        return afterParentPath;
    }

    @Override
    public IFolderHandle getBeforeParent() {
        return beforeParentId == null ? null : (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(beforeParentId, null);
    }

    @Override
    public IFolderHandle getAfterParent() {
        return afterParentId == null ? null : (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(afterParentId, null);
    }

    @Override
    public String[] getAfterParentPathHint() {
        return VersionableChangeImpl.names(afterParentPath);
    }

    @Override
    public boolean isRename() {
        return beforeName != null && !beforeName.equals(afterName);
    }

    @Override
    public boolean isMove() {
        return beforeParentId != null && !beforeParentId.equals(afterParentId);
    }
}
