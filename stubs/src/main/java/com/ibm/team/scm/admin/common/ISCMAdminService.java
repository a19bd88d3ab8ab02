// Stand-in for the host platform: the source-control admin service of the host, which checks the
// stored source-control data. Only the interface is here: the check is that other plug-in's work,
// and no implementation of it is part of this build.
package com.ibm.team.scm.admin.common;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ISCMAdminService {

    IScmSanityReport getScmSanityReport() throws TeamRepositoryException;
}
