// Stand-in for the host platform: an operation report that collects the entries added to it; it
// is also the collector handed to advisors.
package com.ibm.team.process.common.advice;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class OperationReport implements IOperationReport, IAdvisorInfoCollector {

    private final List<IReportInfo> infos = new ArrayList<IReportInfo>();

    public IReportInfo[] getInfos() {
        return infos.toArray(new IReportInfo[infos.size()]);
    }

    public int getSeverity() {
        int severity = IStatus.OK;
        for (IReportInfo info : infos) {
            severity = Math.max(severity, info.getSeverity());
        }
        return severity;
    }

    public IAdvisorInfo createProblemInfo(String summary, String description, String identifier) {
        return new AdvisorInfo(summary, description, identifier);
    }

    public void addInfo(IAdvisorInfo info) {
        infos.add(info);
    }
}
