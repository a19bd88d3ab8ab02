// Stand-in for the host platform: the licence service, which checks that the caller holds the
// licence for an operation (throws LicenseNotGrantedException when not).
package com.ibm.team.repository.common;

public interface ILicenseService {

    void assertLicense(String operationId) throws TeamRepositoryException;
}
