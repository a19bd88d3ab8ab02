// Stand-in for the host platform: the process of one process area. Advice has two parts:
// permission, which here is membership (the contributor must be a member of the area or of its
// stored project area, else the report gets a "permission denied" error), and the advisors
// configured for the operation, which report to the same report. The operation runs only when the
// report holds no error. An operation without a process area is only run. The process areas here
// have no process specification: no roles; the configuration data is what the stored project area
// carries.
package com.ibm.team.process.internal.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.OperationReport;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ServerProcess implements com.ibm.team.process.service.IServerProcess {

    public static final String PERMISSION_DENIED = "com.ibm.team.process.internal.permissionDenied"; //$NON-NLS-1$

    private final ProcessServerService service;
    private final IProcessArea area;

    ServerProcess(ProcessServerService service, IProcessArea area) {
        this.service = service;
        this.area = area;
    }

    public IOperationReport advise(AdvisableOperation operation) throws TeamRepositoryException {
        OperationReport report = new OperationReport();
        if (area == null) {
            return report;
        }
        IContributorHandle contributor = operation.getContributor();
        if (contributor == null || !isMember(contributor)) {
            IAdvisorInfo info = report.createProblemInfo("Permission denied", //$NON-NLS-1$
                    "The contributor is not a member of " + area.getName() + " and may not run " + operation.getOperationId(), //$NON-NLS-1$ //$NON-NLS-2$
                    PERMISSION_DENIED);
            report.addInfo(info);
            return report;
        }
        for (ProcessServerService.ConfiguredAdvisor configured : service.getAdvisors(operation.getOperationId())) {
            configured.advisor.run(operation, configured.configuration, report, new NullProgressMonitor());
        }
        return report;
    }

    /** Runs the operation when its advice holds no error; otherwise refuses it by throwing, as callers rely on. */
    public IOperationReport adviseAndExecute(AdvisableOperation operation) throws TeamRepositoryException {
        IOperationReport report = advise(operation);
        if (report.getSeverity() < IStatus.ERROR) {
            operation.execute(new NullProgressMonitor());
            return report;
        }
        StringBuilder failed = new StringBuilder();
        boolean denied = false;
        for (IReportInfo info : report.getInfos()) {
            if (info.getSeverity() == IStatus.ERROR) {
                failed.append(' ').append(info.getIdentifier());
                denied |= PERMISSION_DENIED.equals(info.getIdentifier());
            }
        }
        String message = "Operation " + operation.getOperationId() + " refused:" + failed; //$NON-NLS-1$ //$NON-NLS-2$
        throw denied ? new PermissionDeniedException(message) : new TeamRepositoryException(message);
    }

    private boolean isMember(IContributorHandle contributor) {
        if (area.hasMember(contributor)) {
            return true;
        }
        if (area.getProjectArea() != null && !area.getProjectArea().sameItemId(area)) {
            IProcessArea projectArea = service.getStoredArea(area.getProjectArea().getItemId());
            return projectArea != null && projectArea.hasMember(contributor);
        }
        return false;
    }

    public IRole[] getRoles(IProcessArea processArea) {
        return new IRole2[0];
    }

    public IRole[] getContributorRoles(IContributorHandle contributor, IProcessArea processArea) {
        return new IRole2[0];
    }

    /** The configuration data of the id that the stored project area of the area carries, or null. */
    public IProcessConfigurationData getProjectConfigurationData(String configurationDataId) {
        IProcessArea projectArea = area == null || area.getProjectArea() == null ? null : service.getStoredArea(area.getProjectArea().getItemId());
        Map<?, ?> data = projectArea == null ? null : (Map<?, ?>) ((EObject) projectArea).eGet(ProcessPackage.eINSTANCE.getProjectArea_ConfigurationData());
        return data == null ? null : (IProcessConfigurationData) data.get(configurationDataId);
    }
}
