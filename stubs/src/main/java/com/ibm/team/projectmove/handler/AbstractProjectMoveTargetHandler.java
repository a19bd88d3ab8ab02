// Stand-in for the host's project move framework: base of an application's handler on the
// repository that project areas move to.
package com.ibm.team.projectmove.handler;

import java.io.InputStream;

import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractProjectMoveTargetHandler extends AbstractService {

    /**
     * Prepares a copied item before the target saves it; mayCommit[0] set to false keeps the
     * state from being committed as the item's current state.
     */
    public abstract IItem preSaveItemInTarget(IItem item, boolean isCurrent, InputStream additionalContent,
            boolean[] mayCommit, ItemCopyStatus itemCopyStatus) throws TeamRepositoryException;
}
