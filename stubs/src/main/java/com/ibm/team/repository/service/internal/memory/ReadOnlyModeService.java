// Stand-in for the host platform: the read-only mode of the repository, from the "readOnly"
// configuration property (off when not set).
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IReadOnlyModeService;

public class ReadOnlyModeService extends AbstractService implements IReadOnlyModeService {

    public boolean isReadOnlyMode() {
        return Boolean.TRUE.equals(getBooleanConfigProperty("readOnly")); //$NON-NLS-1$
    }

    public void assertNotReadOnlyMode() throws TeamRepositoryException {
        if (isReadOnlyMode()) {
            throw new TeamRepositoryException("The repository is in read-only mode"); //$NON-NLS-1$
        }
    }
}
