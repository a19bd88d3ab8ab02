// Stand-in for the host platform: read access by context. Read permissions are limited when the
// "readPermissionEnabled" configuration property is true (off when not set). Anyone is in the
// public context; the user of the current request is in the context of each process area they
// are a member of (and of its project area). Outside a request there is no user, and so no member.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.AbstractService;

public class MemoryContextManagerService extends AbstractService implements IContextManagerService {

    public boolean isReadPermissionEnabled() {
        return Boolean.TRUE.equals(getBooleanConfigProperty("readPermissionEnabled")); //$NON-NLS-1$
    }

    public boolean isUserInContext(UUID contextId) throws TeamRepositoryException {
        if (IContext.PUBLIC.equals(contextId)) {
            return true;
        }
        IContributorHandle user = getAuthenticatedContributor();
        if (user == null) {
            return false;
        }
        for (IProcessArea area : getService(IProcessService.class).findProcessAreas(user, null, null)) {
            if (contextId.equals(area.getItemId())
                    || (area.getProjectArea() != null && contextId.equals(area.getProjectArea().getItemId()))) {
                return true;
            }
        }
        return false;
    }
}
