// Stand-in for a licence server: it grants no licence, so every check is refused, and no licence
// type is installed.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.service.AbstractService;

public class RefusingLicenseService extends AbstractService implements ILicenseService, ILicenseAdminService {

    public void assertLicense(String operationId) throws LicenseNotGrantedException {
        throw new LicenseNotGrantedException("No licence is granted for " + operationId); //$NON-NLS-1$
    }

    public IContributorLicenseType[] getLicenseTypes() {
        return new IContributorLicenseType[0];
    }
}
