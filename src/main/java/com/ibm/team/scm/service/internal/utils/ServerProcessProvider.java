/*
 * Answers process questions for SCM code (current iterations, development line, roles and a
 * contributor's roles) by delegating to the process server service given at construction, ignoring
 * every progress monitor.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.providers.ProcessProvider;

import org.eclipse.core.runtime.IProgressMonitor;

public class ServerProcessProvider implements ProcessProvider {

    private final IProcessServerService processService;
    public ServerProcessProvider(IProcessServerService processService) {
        this.processService = processService;
    }
    
    public IIteration[] getCurrentIterations(IDevelopmentLine line, IProgressMonitor subProgressMonitor) throws TeamRepositoryException {
        return processService.getCurrentIterations(line);
    }
    
    public IDevelopmentLine getDevelopmentLine(IProcessArea processArea, IProgressMonitor subProgressMonitor) throws TeamRepositoryException {
        return processService.getDevelopmentLine(processArea);
    }
    
    public IRole[] getRoles(IProcessArea processArea, IProgressMonitor subProgressMonitor) throws TeamRepositoryException {
        // Role lookups first get the server process for the area, then ask it using that same
        // area; getContributorRoles follows the same two steps.
        return processService.getServerProcess(processArea).getRoles(processArea);
    }
    
    public IRole[] getContributorRoles(IContributorHandle handle, IProcessArea processArea, IProgressMonitor subProgressMonitor) throws TeamRepositoryException {
        return processService.getServerProcess(processArea).getContributorRoles(handle, processArea);
    }
}
