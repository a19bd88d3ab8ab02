// Stand-in for the source-control API library: the plain implementation of ChangeSetLinkSummary;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.dto.ChangeSetLinkSummary;
import java.util.ArrayList;
import java.util.List;

public class ChangeSetLinkSummaryImpl implements ChangeSetLinkSummary {
    private IChangeSetHandle changeSet;
    private final List<ILinkHandle> links = new ArrayList<>();
    private String summary;

    @Override
    public IChangeSetHandle getChangeSet() {
        return changeSet;
    }

    @Override
    public void setChangeSet(IChangeSetHandle value) {
        this.changeSet = value;
    }

    @Override
    public List<ILinkHandle> getLinks() {
        return links;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public void setSummary(String value) {
        this.summary = value;
    }
}
