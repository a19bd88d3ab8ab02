// Stand-in for the host platform: a process area, an item that has a name and members and belongs
// to a project area (a project area belongs to itself).
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;

public interface IProcessArea extends IAuditable, IProcessAreaHandle {

    IItemType ITEM_TYPE = ProcessPackage.eINSTANCE.getProcessAreaType();

    String getName();

    IProjectAreaHandle getProjectArea();

    IContributorHandle[] getMembers();

    /** Whether the contributor (compared by item id) is a member of this area. */
    boolean hasMember(IContributorHandle contributor);
}
