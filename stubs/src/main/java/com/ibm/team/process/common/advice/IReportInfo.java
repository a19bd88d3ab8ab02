// Stand-in for the host platform: one entry of an operation report.
package com.ibm.team.process.common.advice;

public interface IReportInfo {

    /** The kind of the entry, such as the id of the advisor or check that made it. */
    String getIdentifier();

    /** An org.eclipse.core.runtime.IStatus severity (OK, INFO, WARNING, ERROR). */
    int getSeverity();
}
