// Stand-in for the host platform: an operation advisor: the process calls it before an operation
// runs, and it reports problems to the collector.
package com.ibm.team.process.common.advice.runtime;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IOperationAdvisor {

    void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration,
            IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException;
}
