// Stand-in for the host platform: finds the process areas a contributor is a member of.
package com.ibm.team.process.internal.common.service;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessService {

    IProcessArea[] findProcessAreas(IContributorHandle contributor, String[] properties, IProgressMonitor monitor)
            throws TeamRepositoryException;

    ITeamArea[] findTeamAreas(IContributorHandle contributor, String[] properties, IProgressMonitor monitor)
            throws TeamRepositoryException;
}
