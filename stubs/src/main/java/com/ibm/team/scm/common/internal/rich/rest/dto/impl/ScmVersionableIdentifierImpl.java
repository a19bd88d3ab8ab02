// Stand-in for the source-control API library: the plain implementation of
// ScmVersionableIdentifier, which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;

public class ScmVersionableIdentifierImpl implements ScmVersionableIdentifier {

    private String stateId;
    private String shortVersionId;
    private String longVersionId;

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public String getShortVersionId() {
        return shortVersionId;
    }

    public void setShortVersionId(String shortVersionId) {
        this.shortVersionId = shortVersionId;
    }

    public String getLongVersionId() {
        return longVersionId;
    }

    public void setLongVersionId(String longVersionId) {
        this.longVersionId = longVersionId;
    }
}
