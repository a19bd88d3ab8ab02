// Stand-in for the host platform: a project area, the root process area that holds the
// hierarchy of its team areas.
package com.ibm.team.process.common;

import java.util.List;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IItemType;

public interface IProjectArea extends IProcessArea, IProjectAreaHandle {

    IItemType ITEM_TYPE = ProcessPackage.eINSTANCE.getProjectAreaType();

    /** All team areas of this project area, at any depth. */
    List<ITeamAreaHandle> getTeamAreas();

    ITeamAreaHierarchy getTeamAreaHierarchy();

    /** A copy of the hierarchy that later changes of this item do not affect. */
    ITeamAreaHierarchy getTeamAreaHierarchySnapshot();
}
