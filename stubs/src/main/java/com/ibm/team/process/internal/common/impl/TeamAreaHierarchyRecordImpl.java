// Stand-in for the host platform: one record of a project area's team area hierarchy: a team
// area and its parent (none for a root).
package com.ibm.team.process.internal.common.impl;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.model.impl.HelperImpl;

public class TeamAreaHierarchyRecordImpl extends HelperImpl {

    public TeamAreaHierarchyRecordImpl() {
        super(ProcessPackage.eINSTANCE.getTeamAreaHierarchyRecord());
    }

    public ITeamAreaHandle getTeamArea() {
        return (ITeamAreaHandle) eGet(ProcessPackage.eINSTANCE.getTeamAreaHierarchyRecord_TeamArea());
    }

    public ITeamAreaHandle getParent() {
        return (ITeamAreaHandle) eGet(ProcessPackage.eINSTANCE.getTeamAreaHierarchyRecord_Parent());
    }
}
