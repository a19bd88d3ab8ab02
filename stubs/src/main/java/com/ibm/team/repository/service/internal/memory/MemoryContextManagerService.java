// Stand-in for the host platform: read access by context. Read permissions are limited when the
// "readPermissionEnabled" configuration property is true (off when not set). Anyone is in the
// public context; the user of the current request is in the context of each process area they
// are a member of (and of its project area), and in the contexts (e.g. access groups) the host
// added them to. Outside a request there is no user, and so no member.
package com.ibm.team.repository.service.internal.memory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.AbstractService;

public class MemoryContextManagerService extends AbstractService implements IContextManagerService {

    private final Map<UUID, Set<UUID>> members = new ConcurrentHashMap<UUID, Set<UUID>>();

    /** Called by the host: the contributor is a member of the context with the item id {@code contextId}. */
    public void addMember(UUID contextId, IContributorHandle contributor) {
        members.computeIfAbsent(contextId, k -> ConcurrentHashMap.newKeySet()).add(contributor.getItemId());
    }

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
        Set<UUID> added = members.get(contextId);
        if (added != null && added.contains(user.getItemId())) {
            return true;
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
