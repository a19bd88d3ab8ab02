// Stand-in for the host platform: an entry that an operation advisor reports.
package com.ibm.team.process.common.advice;

public interface IAdvisorInfo extends IReportInfo {

    /** Sets an org.eclipse.core.runtime.IStatus severity. */
    void setSeverity(int severity);

    /** Attaches serialized details (for the client) to the entry. */
    void setData(String data);
}
