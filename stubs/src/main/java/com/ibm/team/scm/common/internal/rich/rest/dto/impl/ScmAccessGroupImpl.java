// Stand-in for the source-control API library: the plain implementation of ScmAccessGroup, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroup;

public class ScmAccessGroupImpl implements ScmAccessGroup {

    private String name;
    private String description;
    private String groupContextId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGroupContextId() {
        return groupContextId;
    }

    public void setGroupContextId(String groupContextId) {
        this.groupContextId = groupContextId;
    }
}
