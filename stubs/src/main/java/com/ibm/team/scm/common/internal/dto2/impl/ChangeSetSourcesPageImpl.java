// Stand-in for the source-control API library: the plain implementation of ChangeSetSourcesPage;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSourcesPage;
import java.util.ArrayList;
import java.util.List;

public class ChangeSetSourcesPageImpl implements ChangeSetSourcesPage {
    private final List<IChangeSetSource> changeSetSources = new ArrayList<>();
    private IPageDescriptor pageDescriptor;

    @Override
    public List<IChangeSetSource> getChangeSetSources() {
        return changeSetSources;
    }

    @Override
    public void setPageDescriptor(IPageDescriptor value) {
        this.pageDescriptor = value;
    }
}
