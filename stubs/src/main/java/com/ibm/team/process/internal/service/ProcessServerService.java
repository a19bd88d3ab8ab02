// Stand-in for the host platform: the process service, in memory. The host tells it the process
// areas, the roles and role assignments, the advisors configured for operations, the
// configuration data of project areas and the development lines; the service answers from what
// it was told. Advisors apply to their operation in every process area.
package com.ibm.team.process.internal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;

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

    private final Map<UUID, IProcessArea> areas = new LinkedHashMap<UUID, IProcessArea>();
    private final Map<String, List<ConfiguredAdvisor>> advisors = new HashMap<String, List<ConfiguredAdvisor>>();
    private final Map<String, IProcessConfigurationData> configurationData = new HashMap<String, IProcessConfigurationData>();
    private final Map<UUID, List<IRole2>> roles = new HashMap<UUID, List<IRole2>>();
    private final Map<String, List<IRole2>> assignments = new HashMap<String, List<IRole2>>();
    private final Map<UUID, IDevelopmentLine> developmentLines = new HashMap<UUID, IDevelopmentLine>();
    private final Map<IDevelopmentLine, IIteration[]> currentIterations = new HashMap<IDevelopmentLine, IIteration[]>();
    private final Map<UUID, Set<String>> readAccessClients = new HashMap<UUID, Set<String>>();

    // --- what the host tells the service

    /** Adds (or replaces, by item id) a process area the service knows. */
    public synchronized void addProcessArea(IProcessArea area) {
        areas.put(area.getItemId(), area);
    }

    public synchronized void addAdvisor(String operationId, IOperationAdvisor advisor, IProcessConfigurationElement configuration) {
        advisors.computeIfAbsent(operationId, k -> new ArrayList<ConfiguredAdvisor>()).add(new ConfiguredAdvisor(advisor, configuration));
    }

    public synchronized void setProjectConfigurationData(IProjectAreaHandle projectArea, String configurationDataId, IProcessConfigurationData data) {
        configurationData.put(projectArea.getItemId() + "/" + configurationDataId, data); //$NON-NLS-1$
    }

    public synchronized void addRole(IProcessAreaHandle area, IRole2 role) {
        roles.computeIfAbsent(area.getItemId(), k -> new ArrayList<IRole2>()).add(role);
    }

    public synchronized void assignRole(IProcessAreaHandle area, IContributorHandle contributor, IRole2 role) {
        assignments.computeIfAbsent(area.getItemId() + "/" + contributor.getItemId(), k -> new ArrayList<IRole2>()).add(role); //$NON-NLS-1$
    }

    public synchronized void setDevelopmentLine(IProcessAreaHandle area, IDevelopmentLine line) {
        developmentLines.put(area.getItemId(), line);
    }

    public synchronized void setCurrentIterations(IDevelopmentLine line, IIteration[] iterations) {
        currentIterations.put(line, iterations.clone());
    }

    // --- IProcessServerService

    public IServerProcess getServerProcess(IProcessArea processArea) {
        return new ServerProcess(this, processArea);
    }

    public synchronized IDevelopmentLine getDevelopmentLine(IProcessArea processArea) {
        return developmentLines.get(processArea.getItemId());
    }

    public synchronized IIteration[] getCurrentIterations(IDevelopmentLine developmentLine) {
        IIteration[] iterations = currentIterations.get(developmentLine);
        return iterations == null ? new IIteration[0] : iterations.clone();
    }

    public synchronized void enableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String clientName) {
        readAccessClients.computeIfAbsent(teamArea.getItemId(), k -> new HashSet<String>()).add(clientName);
    }

    public synchronized void disableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String clientName) {
        Set<String> clients = readAccessClients.get(teamArea.getItemId());
        if (clients != null) {
            clients.remove(clientName);
        }
    }

    /** The names of the clients that use the team area as their read access context. */
    public synchronized Set<String> getTeamAreaReadAccessClients(ITeamAreaHandle teamArea) {
        Set<String> clients = readAccessClients.get(teamArea.getItemId());
        return clients == null ? new HashSet<String>() : new HashSet<String>(clients);
    }

    // --- IProcessService

    public synchronized IProcessArea[] findProcessAreas(IContributorHandle contributor, String[] properties, IProgressMonitor monitor) {
        List<IProcessArea> result = new ArrayList<IProcessArea>();
        for (IProcessArea area : areas.values()) {
            if (area.hasMember(contributor)) {
                result.add(area);
            }
        }
        return result.toArray(new IProcessArea[result.size()]);
    }

    public synchronized ITeamArea[] findTeamAreas(IContributorHandle contributor, String[] properties, IProgressMonitor monitor) {
        List<ITeamArea> result = new ArrayList<ITeamArea>();
        for (IProcessArea area : areas.values()) {
            if (area instanceof ITeamArea && area.hasMember(contributor)) {
                result.add((ITeamArea) area);
            }
        }
        return result.toArray(new ITeamArea[result.size()]);
    }

    // --- for ServerProcess

    synchronized IProcessArea getKnownArea(UUID itemId) {
        return areas.get(itemId);
    }

    synchronized List<ConfiguredAdvisor> getAdvisors(String operationId) {
        List<ConfiguredAdvisor> list = advisors.get(operationId);
        return list == null ? new ArrayList<ConfiguredAdvisor>() : new ArrayList<ConfiguredAdvisor>(list);
    }

    synchronized IProcessConfigurationData getConfigurationData(IProjectAreaHandle projectArea, String configurationDataId) {
        return configurationData.get(projectArea.getItemId() + "/" + configurationDataId); //$NON-NLS-1$
    }

    synchronized IRole2[] getRoles(IProcessAreaHandle area) {
        List<IRole2> list = roles.get(area.getItemId());
        return list == null ? new IRole2[0] : list.toArray(new IRole2[list.size()]);
    }

    synchronized IRole2[] getAssignedRoles(IProcessAreaHandle area, IContributorHandle contributor) {
        List<IRole2> list = assignments.get(area.getItemId() + "/" + contributor.getItemId()); //$NON-NLS-1$
        return list == null ? new IRole2[0] : list.toArray(new IRole2[list.size()]);
    }
}
