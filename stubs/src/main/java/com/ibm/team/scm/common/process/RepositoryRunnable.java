// Stand-in for the source-control API library: a block of work that an advisable operation runs once
// the process allows it; it answers the result of the operation.
package com.ibm.team.scm.common.process;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface RepositoryRunnable {

    Object run(IProgressMonitor monitor) throws TeamRepositoryException;
}
