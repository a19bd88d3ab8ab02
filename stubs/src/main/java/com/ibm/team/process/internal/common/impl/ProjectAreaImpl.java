// Stand-in for the host platform: the implementation of project areas. A project area is its own
// project area: the value is set with its item id. The team area hierarchy is kept as records
// (team area, parent) inside the item.
package com.ibm.team.process.internal.common.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.TeamAreaHierarchy;
import com.ibm.team.repository.common.UUID;

public class ProjectAreaImpl extends ProcessAreaImpl implements IProjectArea {

    public ProjectAreaImpl() {
        this(ProcessPackage.eINSTANCE.getProjectArea());
    }

    protected ProjectAreaImpl(EClass eClass) {
        super(eClass);
    }

    /** A project area is its own project area. */
    @Override
    public void setItemId(UUID itemId) {
        super.setItemId(itemId);
        eSet(ProcessPackage.eINSTANCE.getProcessArea_ProjectArea(), getItemHandle());
    }

    @SuppressWarnings("unchecked")
    private List<TeamAreaHierarchyRecordImpl> records() {
        return (List<TeamAreaHierarchyRecordImpl>) eGet(ProcessPackage.eINSTANCE.getProjectArea_TeamAreaHierarchy());
    }

    public List<ITeamAreaHandle> getTeamAreas() {
        List<ITeamAreaHandle> result = new ArrayList<ITeamAreaHandle>();
        for (TeamAreaHierarchyRecordImpl record : records()) {
            result.add(record.getTeamArea());
        }
        return result;
    }

    public ITeamAreaHierarchy getTeamAreaHierarchy() {
        return getTeamAreaHierarchySnapshot();
    }

    public ITeamAreaHierarchy getTeamAreaHierarchySnapshot() {
        TeamAreaHierarchy hierarchy = new TeamAreaHierarchy();
        for (TeamAreaHierarchyRecordImpl record : records()) {
            hierarchy.add(record.getTeamArea(), record.getParent());
        }
        return hierarchy;
    }
}
