// Stand-in for the host platform: the process service on the server: the process of each process
// area, and its development lines.
package com.ibm.team.process.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProcessServerService {

    /** The process of the area; a null area gives a process that only runs operations. */
    IServerProcess getServerProcess(IProcessArea processArea) throws TeamRepositoryException;

    /** The development line the area works on, or null when it has none. */
    IDevelopmentLine getDevelopmentLine(IProcessArea processArea) throws TeamRepositoryException;

    IIteration[] getCurrentIterations(IDevelopmentLine developmentLine) throws TeamRepositoryException;

    /**
     * Tells that {@code clientName} (an item that is private to the team area) uses the team area
     * as its read access context.
     */
    void enableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String clientName) throws TeamRepositoryException;

    /** Tells that {@code clientName} no longer uses the team area as its read access context. */
    void disableTeamAreaReadAccessContext(ITeamAreaHandle teamArea, String clientName) throws TeamRepositoryException;
}
