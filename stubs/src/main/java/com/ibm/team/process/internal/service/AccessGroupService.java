// Stand-in for the host platform: the access group service. It finds among the access-group items
// in the store (as the current transaction sees them), saved through the item service.
package com.ibm.team.process.internal.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.memory.MemoryTransactionService;

public class AccessGroupService implements IAccessGroupService {

    /** The current states of the access groups in the store. */
    private static List<IAccessGroup> storedGroups() {
        List<IAccessGroup> result = new ArrayList<IAccessGroup>();
        MemoryTransactionService txns = (MemoryTransactionService) AbstractService.lookup(IInternalTransactionService.class);
        for (Item item : txns.currentItems(ProcessPackage.eINSTANCE.getAccessGroup())) {
            result.add((IAccessGroup) item);
        }
        return result;
    }

    public IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId) {
        for (IAccessGroup group : storedGroups()) {
            if (groupContextId != null && groupContextId.equals(group.getGroupContextId())) {
                return group;
            }
        }
        return null;
    }

    public IAccessGroup[] getAvailableAccessGroups(IProgressMonitor monitor, String searchString, int maxResults) {
        String needle = searchString == null ? "" : searchString.toLowerCase(Locale.ROOT); //$NON-NLS-1$
        List<IAccessGroup> result = new ArrayList<IAccessGroup>();
        for (IAccessGroup group : storedGroups()) {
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
