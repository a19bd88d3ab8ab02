// Stand-in for the host platform: the permission service. The user of the current request is a
// member of the user groups that the host gave as the roles of the request's context; outside a
// request there is no user, and so no member.
package com.ibm.team.repository.service.internal.memory;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

public class MemoryPermissionService extends AbstractService implements IPermissionService {

    public void assertPermission(String group) throws PermissionDeniedException {
        TeamServiceContext context = TeamServiceContext.getCurrent();
        String user = context == null ? "no user" : "user " + context.getUserid(); //$NON-NLS-1$ //$NON-NLS-2$
        assertPermissionWithMessage(group, "Permission denied: " + user + " is not a member of " + group); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void assertPermissionWithMessage(String group, String message) throws PermissionDeniedException {
        TeamServiceContext context = TeamServiceContext.getCurrent();
        if (context == null || !context.isUserInRole(group)) {
            throw new PermissionDeniedException(message);
        }
    }
}
