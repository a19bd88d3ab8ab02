// Stand-in for the source-control API library: the plain implementation of PropertyChangeDetail;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto2.PropertyChangeDetail;

public class PropertyChangeDetailImpl implements PropertyChangeDetail {
    private UUID id;
    private UUID parentId;
    private int flags;
    private boolean resolved;
    private String propertyName;
    private String beforeValue;
    private String afterValue;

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
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public void setPropertyName(String value) {
        this.propertyName = value;
    }

    @Override
    public String getBeforeValue() {
        return beforeValue;
    }

    @Override
    public void setBeforeValue(String value) {
        this.beforeValue = value;
    }

    @Override
    public String getAfterValue() {
        return afterValue;
    }

    @Override
    public void setAfterValue(String value) {
        this.afterValue = value;
    }
}
