// Stand-in for the source-control API library: the service that assigns, exports and imports version identifiers.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import java.io.IOException;

public interface IScmIdentifierService {

    boolean assignVersionIdentifiers(String inputFile, String outputFile, boolean overwrite, IRepositoryProgressMonitorHandle monitorHandle) throws IOException, TeamRepositoryException;

    void exportVersionIdentifiers(String inputFile, String outputFile, IRepositoryProgressMonitorHandle monitorHandle) throws IOException, TeamRepositoryException;

    boolean importVersionIdentifiers(String inputFile, String outputFile, boolean overwrite, IRepositoryProgressMonitorHandle monitorHandle) throws IOException, TeamRepositoryException;
}
