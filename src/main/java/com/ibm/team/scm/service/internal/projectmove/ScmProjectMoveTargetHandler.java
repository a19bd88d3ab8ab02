/*
 * Prepares each item that arrives in the target repository during a project move, before the item
 * is saved. Versionables get their content bytes loaded from the accompanying stream through the
 * target helper service. Workspaces lose any flow remote descriptor that points at this
 * repository. Non-current auditable items are flagged so the caller does not commit them. The item
 * is changed in place and returned.
 */
package com.ibm.team.scm.service.internal.projectmove;

import com.ibm.team.projectmove.handler.AbstractProjectMoveTargetHandler;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Iterator;

public class ScmProjectMoveTargetHandler extends AbstractProjectMoveTargetHandler{

	@Override
	public IItem preSaveItemInTarget(IItem item, boolean isCurrent, InputStream additionalContent, boolean[] mayCommit, ItemCopyStatus itemCopyStatus)
		throws TeamRepositoryException 
	{
		if (item instanceof Versionable){
			Versionable v = (Versionable)item;
			// additionalContent must hold the records written by the source helper's
			// writeContentForVersionable, ending with the -1 marker.
			getService(IVersionableProjectMoveTargetHandlerHelperService.class).storeContentForVersionable(v, new DataInputStream(additionalContent));
		}else if (item instanceof Workspace){
			Workspace w = (Workspace)item;
			// Unset all Remote Descriptors if they are within the repository root. Repo URIs outside the repository root will be rewritten by the JPI mapping service
			for (Iterator flows = w.getFlows().iterator(); flows.hasNext();) {
				FlowEntry fe = (FlowEntry) flows.next();
				RemoteDescriptor rd = fe.getRemoteDescriptor();
				if (rd != null && rd.getRepoRoot().equals(getService(IRepositoryItemService.class).getRepositoryRoot().getItemId())) {
					fe.unsetRemoteDescriptor();
				}
			}
		}
		if (!isCurrent) {
			if (item instanceof IAuditable) {
				// mayCommit is an out-parameter array, and only slot 0 is written, and only to
				// false, so a true value set by the caller stays when the item is current.
				mayCommit[0] = false;// non-current item - no commit
			}
		}
		return item;
	}	
}
