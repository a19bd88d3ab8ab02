// Stand-in for the host's project move framework: base of an application's handler on the
// repository that project areas move away from.
package com.ibm.team.projectmove.handler;

import java.util.List;

import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractProjectMoveSourceHandler extends AbstractService {

    /**
     * Whether the target must record a mapping from the item's source id to its target id. This
     * base gives no item a new id, so it has no mapping to add.
     */
    public boolean shouldAddItemIdMapping(IItem sourceItem, ItemCopyStatus copyStatus, boolean isCurrent,
            Object context) throws TeamRepositoryException {
        return false;
    }

    /**
     * Whether the item belongs with the moved project areas. This base knows no application
     * items, so it counts only a moved project area itself.
     */
    protected boolean isAppManagedItemAssociatedWithProjectAreas(IItem item, List<IItemHandle> projectAreasMoved)
            throws TeamRepositoryException {
        for (IItemHandle projectArea : projectAreasMoved) {
            if (projectArea.sameItemId(item)) {
                return true;
            }
        }
        return false;
    }
}
