// Stand-in for the host platform: an operation that the process of a process area advises on
// (checks permission, runs the configured advisors) before it runs. Subclasses say which area,
// which contributor, and what running it does.
package com.ibm.team.process.common.advice;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AdvisableOperation {

    private final String operationId;
    private final Object operationData;

    protected AdvisableOperation(String operationId, Object operationData) {
        this.operationId = operationId;
        this.operationData = operationData;
    }

    public String getOperationId() {
        return operationId;
    }

    /** What the operation is about, for the advisors to inspect; may be null. */
    public Object getOperationData() {
        return operationData;
    }

    /** The process area whose process advises this operation, or null when there is none. */
    public abstract IProcessArea getProcessArea();

    /** The contributor who runs the operation. */
    public abstract IContributorHandle getContributor();

    /** Runs the operation itself; called by the process once the advice found no error. */
    public abstract void execute(IProgressMonitor monitor) throws TeamRepositoryException;
}
