// Stand-in for the source-control API library: the plain implementation of VersionableIdentifier;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;

public class VersionableIdentifierImpl implements VersionableIdentifier {
    private String shortVersionId;
    private String longVersionId;

    @Override
    public String getShortVersionId() {
        return shortVersionId;
    }

    @Override
    public void setShortVersionId(String value) {
        this.shortVersionId = value;
    }

    @Override
    public String getLongVersionId() {
        return longVersionId;
    }

    @Override
    public void setLongVersionId(String value) {
        this.longVersionId = value;
    }
}
