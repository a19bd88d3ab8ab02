// Stand-in for the host platform: the licence administration service, which lists the licence
// types installed on the server.
package com.ibm.team.repository.common;

public interface ILicenseAdminService {

    IContributorLicenseType[] getLicenseTypes() throws TeamRepositoryException;
}
