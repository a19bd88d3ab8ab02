// Stand-in for the source-control API library: the plain implementation of CustomAttributeList;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.internal.dto2.CustomAttributeList;
import java.util.Map;

public class CustomAttributeListImpl implements CustomAttributeList {
    private Map<String, Object> customAttributes;
    private UUID stateID;

    @Override
    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    @Override
    public void setCustomAttributes(Map<String, Object> value) {
        this.customAttributes = value;
    }

    @Override
    public UUID getStateID() {
        return stateID;
    }

    @Override
    public void setStateID(UUID value) {
        this.stateID = value;
    }
}
