// Stand-in for the host platform: the source-control admin service of the host, which checks the
// stored source-control data; the host's stand-in of it is com.ibm.team.scm.admin.service.SCMAdminService.
package com.ibm.team.scm.admin.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ISCMAdminService {

    IScmSanityReport getScmSanityReport() throws TeamRepositoryException;
}
