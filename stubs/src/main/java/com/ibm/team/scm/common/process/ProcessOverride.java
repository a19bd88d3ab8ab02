// Stand-in for the source-control API library: a check that takes the place of the process for an
// operation on an item that no process area owns (for example a workspace owned by a
// contributor): when it applies, it validates the operation itself.
package com.ibm.team.scm.common.process;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class ProcessOverride {

    protected ProcessOverride() {
    }

    /** True when this check replaces the process for the operation. */
    public abstract boolean shouldRun();

    /** Validates the operation; throws when it is not allowed. */
    public abstract IOperationReport validate() throws TeamRepositoryException;
}
