// Stand-in for the host platform: the report of advising (and running) an operation.
package com.ibm.team.process.common.advice;

public interface IOperationReport {

    IReportInfo[] getInfos();

    /** The highest severity of the entries; IStatus.OK when there are none. */
    int getSeverity();
}
