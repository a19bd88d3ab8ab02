// Stand-in for the source-control API library: fetches history graph nodes and the
// configuration of a node.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;

public interface IScmHistoryGraphNodeService {

    HistoryGraphNodesDTO fetchHistoryGraphNodes(String hash, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException;

    ConfigurationHandle getConfiguration(String hash, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
}
