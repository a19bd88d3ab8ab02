// Stand-in for the host platform: the process service. It finds process areas among the
// process-area items in the store (as the current transaction sees them), saved through the item
// service: those the contributor is a member of. Those items carry a name, members, a project area
// and (a project area) its configuration data, and no process specification or development lines:
// so no process area has roles, role assignments or a development line here, and no line has
// iterations. Advisors
// are those the host adds for an operation, and apply to it in every process area. The read access
// contexts that the plug-in enables for team areas are not kept: nothing on this host reads them.
package com.ibm.team.process.internal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.memory.MemoryTransactionService;

public class ProcessServerService implements IProcessServerService, IProcessService {

    /** An advisor with the configuration it was given. */
    static final class ConfiguredAdvisor {
        final IOperationAdvisor advisor;
        final IProcessConfigurationElement configuration;

        ConfiguredAdvisor(IOperationAdvisor advisor, IProcessConfigurationElement configuration) {
            this.advisor = advisor;
            this.configuration = configuration;
        }
    }

    private final Map<String, List<ConfiguredAdvisor>> advisors = new HashMap<String, List<ConfiguredAdvisor>>();

    // --- what the host tells the service

    public synchronized void addAdvisor(String operationId, IOperationAdvisor advisor, IProcessConfigurationElement configuration) {
        advisors.computeIfAbsent(operationId, k -> new ArrayList<ConfiguredAdvisor>()).add(new ConfiguredAdvisor(advisor, configuration));
    }

    // --- IProcessServerService

    public IServerProcess getServerProcess(IProcessArea processArea) {
        return new ServerProcess(this, processArea);
    }

    /** None: the process areas here have no development line. */
    public IDevelopmentLine getDevelopmentLine(IProcessArea processArea) {
        return null;
    }

    /** None: no development line here has iterations. */
    public IIteration[] getCurrentIterations(IDevelopmentLine developmentLine) {
        return new IIteration[0];
    }

    public void enableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String clientName) {
    }

    public void disableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String clientName) {
    }

    // --- IProcessService

    public IProcessArea[] findProcessAreas(IContributorHandle contributor, String[] properties, IProgressMonitor monitor) {
        List<IProcessArea> result = new ArrayList<IProcessArea>();
        for (IProcessArea area : storedAreas()) {
            if (area.hasMember(contributor)) {
                result.add(area);
            }
        }
        return result.toArray(new IProcessArea[result.size()]);
    }

    public ITeamArea[] findTeamAreas(IContributorHandle contributor, String[] properties, IProgressMonitor monitor) {
        List<ITeamArea> result = new ArrayList<ITeamArea>();
        for (IProcessArea area : storedAreas()) {
            if (area instanceof ITeamArea && area.hasMember(contributor)) {
                result.add((ITeamArea) area);
            }
        }
        return result.toArray(new ITeamArea[result.size()]);
    }

    /** The current states of the process areas (project and team areas) in the store. */
    private static List<IProcessArea> storedAreas() {
        List<IProcessArea> result = new ArrayList<IProcessArea>();
        MemoryTransactionService txns = (MemoryTransactionService) AbstractService.lookup(IInternalTransactionService.class);
        for (Item item : txns.currentItems(ProcessPackage.eINSTANCE.getProcessArea())) {
            result.add((IProcessArea) item);
        }
        return result;
    }

    // --- for ServerProcess

    /** The stored process area with this item id, or null. */
    IProcessArea getStoredArea(UUID itemId) {
        for (IProcessArea area : storedAreas()) {
            if (area.getItemId().equals(itemId)) {
                return area;
            }
        }
        return null;
    }

    synchronized List<ConfiguredAdvisor> getAdvisors(String operationId) {
        List<ConfiguredAdvisor> list = advisors.get(operationId);
        return list == null ? new ArrayList<ConfiguredAdvisor>() : new ArrayList<ConfiguredAdvisor>(list);
    }
}
