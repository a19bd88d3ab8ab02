// Stand-in for the source-control API library: the plain implementation of LockSearchCriteria;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.LockSearchCriteria;
import java.util.ArrayList;
import java.util.List;

public class LockSearchCriteriaImpl implements LockSearchCriteria {
    private final List<IComponentHandle> components = new ArrayList<>();
    private IContributorHandle contributor;
    private final List<IWorkspaceHandle> streams = new ArrayList<>();
    private final List<IVersionableHandle> versionables = new ArrayList<>();

    @Override
    public List<IComponentHandle> getComponents() {
        return components;
    }

    @Override
    public IContributorHandle getContributor() {
        return contributor;
    }

    @Override
    public void setContributor(IContributorHandle value) {
        this.contributor = value;
    }

    @Override
    public List<IWorkspaceHandle> getStreams() {
        return streams;
    }

    @Override
    public List<IVersionableHandle> getVersionables() {
        return versionables;
    }
}
