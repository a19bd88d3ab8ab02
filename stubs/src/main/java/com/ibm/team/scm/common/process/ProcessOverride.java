// Stand-in for the source-control API library: a check that takes the place of the process for an
// operation on an item that no process area owns (for example a workspace owned by a
// contributor): when it applies, it validates the operation itself.
package com.ibm.team.scm.common.process;

import org.eclipse.core.runtime.IStatus;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class ProcessOverride {

    protected ProcessOverride() {
    }

    /** True when this check replaces the process for the operation. */
    public abstract boolean shouldRun();

    /** Validates the operation; throws when it is not allowed. */
    public abstract IOperationReport validate() throws TeamRepositoryException;

    /**
     * When this check applies, validates the operation, and also throws when the report it gives
     * holds an error; otherwise does nothing.
     */
    public void validateAndThrow() throws TeamRepositoryException {
        if (!shouldRun()) {
            return;
        }
        IOperationReport report = validate();
        if (report != null && report.getSeverity() >= IStatus.ERROR) {
            StringBuilder ids = new StringBuilder();
            for (IReportInfo info : report.getInfos()) {
                if (info.getSeverity() >= IStatus.ERROR) {
                    ids.append(ids.length() == 0 ? "" : ", ").append(info.getIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            throw new PermissionDeniedException("The operation is not allowed: " + ids); //$NON-NLS-1$
        }
    }
}
