// Stand-in for the host platform: the process of one process area on the server: it advises on
// operations (permission and advisors), runs them, and tells about roles and configuration.
package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IServerProcess {

    IOperationReport advise(AdvisableOperation operation) throws TeamRepositoryException;

    /** Advises, and runs the operation when the report holds no error. */
    IOperationReport adviseAndExecute(AdvisableOperation operation) throws TeamRepositoryException;

    IRole[] getRoles(IProcessArea processArea) throws TeamRepositoryException;

    IRole[] getContributorRoles(IContributorHandle contributor, IProcessArea processArea) throws TeamRepositoryException;

    /** The configuration data of the given id in the project area's process, or null. */
    IProcessConfigurationData getProjectConfigurationData(String configurationDataId) throws TeamRepositoryException;
}
