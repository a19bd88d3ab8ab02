// Stand-in for the host platform: the access group service, in memory: it finds among the access
// groups that the host added to it.
package com.ibm.team.process.internal.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.UUID;

public class AccessGroupService implements IAccessGroupService {

    private final Map<UUID, IAccessGroup> groups = new LinkedHashMap<UUID, IAccessGroup>();

    /** Adds (or replaces, by item id) an access group. */
    public synchronized void addAccessGroup(IAccessGroup group) {
        groups.put(group.getItemId(), group);
    }

    public synchronized IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId) {
        for (IAccessGroup group : groups.values()) {
            if (groupContextId != null && groupContextId.equals(group.getGroupContextId())) {
                return group;
            }
        }
        return null;
    }

    public synchronized IAccessGroup[] getAvailableAccessGroups(IProgressMonitor monitor, String searchString, int maxResults) {
        String needle = searchString == null ? "" : searchString.toLowerCase(Locale.ROOT); //$NON-NLS-1$
        List<IAccessGroup> result = new ArrayList<IAccessGroup>();
        for (IAccessGroup group : groups.values()) {
            if (result.size() >= maxResults) {
                break;
            }
            String name = group.getName();
            if (name != null && name.toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(group);
            }
        }
        return result.toArray(new IAccessGroup[result.size()]);
    }
}
