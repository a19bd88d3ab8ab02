// Stand-in for the source-control API library: what a deliver is about, for the process advisors: the
// source and target workspaces and the baselines and change sets delivered.
package com.ibm.team.scm.common.process;

import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;

public class DeliverOperationData {

    private final ProcessProxy proxy;
    private final IWorkspace sourceWorkspace;
    private final IWorkspace targetWorkspace;
    private final IBaselineHandle[] baselines;
    private final IChangeSetHandle[] changeSets;

    public DeliverOperationData(ProcessProxy proxy, IWorkspace sourceWorkspace, IWorkspace targetWorkspace,
            IBaselineHandle[] baselines, IChangeSetHandle[] changeSets) {
        this.proxy = proxy;
        this.sourceWorkspace = sourceWorkspace;
        this.targetWorkspace = targetWorkspace;
        this.baselines = baselines;
        this.changeSets = changeSets;
    }

    public IWorkspace getSourceWorkspace() {
        return sourceWorkspace;
    }

    public IWorkspace getTargetWorkspace() {
        return targetWorkspace;
    }

    public IBaselineHandle[] getBaselines() {
        return baselines;
    }

    public IChangeSetHandle[] getChangeSets() {
        return changeSets;
    }
}
