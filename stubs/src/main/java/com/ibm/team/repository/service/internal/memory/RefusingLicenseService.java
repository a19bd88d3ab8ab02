// Stand-in for a licence server: it grants no licence, so every check is refused.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.service.AbstractService;

public class RefusingLicenseService extends AbstractService implements ILicenseService {

    public void assertLicense(String operationId) throws LicenseNotGrantedException {
        throw new LicenseNotGrantedException("No licence is granted for " + operationId); //$NON-NLS-1$
    }
}
