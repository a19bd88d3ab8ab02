// Stand-in for the source-control API library: the access of advisable operations to the process: it
// advises an operation (and runs it), finds the process area of an item and names the
// contributor. The server side implements it over the process service.
package com.ibm.team.scm.common.process;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class ProcessProxy {

    public abstract IOperationReport advise(AdvisableOperation operation, IProgressMonitor monitor)
            throws TeamRepositoryException;

    public abstract IOperationReport adviseAndExecute(AdvisableOperation operation, IProgressMonitor monitor)
            throws TeamRepositoryException;

    public abstract IContributorHandle getContributor();

    public abstract IProcessArea getProcessArea(IItem item, IProgressMonitor monitor) throws TeamRepositoryException;
}
