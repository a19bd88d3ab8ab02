// Stand-in for the host platform: the model package of the process items: process areas
// (project areas, team areas) and access groups. A plain dynamic EMF package (see ModelPackage).
package com.ibm.team.process.internal.common;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.process.internal.common.impl.AccessGroupHandleImpl;
import com.ibm.team.process.internal.common.impl.AccessGroupImpl;
import com.ibm.team.process.internal.common.impl.ProjectAreaHandleImpl;
import com.ibm.team.process.internal.common.impl.ProjectAreaImpl;
import com.ibm.team.process.internal.common.impl.TeamAreaHandleImpl;
import com.ibm.team.process.internal.common.impl.TeamAreaHierarchyRecordImpl;
import com.ibm.team.process.internal.common.impl.TeamAreaImpl;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.ModelPackage;

public class ProcessPackage extends ModelPackage {

    public static final String eNS_URI = "com.ibm.team.process"; //$NON-NLS-1$

    public static final ProcessPackage eINSTANCE = new ProcessPackage();

    private final EClass processAreaHandle;
    private final EClass processArea;
    private final EClass projectAreaHandle;
    private final EClass projectArea;
    private final EClass teamAreaHandle;
    private final EClass teamArea;
    private final EClass teamAreaHierarchyRecord;
    private final EClass accessGroupHandle;
    private final EClass accessGroup;

    private final EAttribute processArea_Name;
    private final EAttribute processArea_Archived;
    private final EReference processArea_Members;
    private final EReference processArea_ProjectArea;
    private final EReference projectArea_TeamAreaHierarchy;
    private final EAttribute projectArea_ConfigurationData;
    private final EReference teamAreaHierarchyRecord_TeamArea;
    private final EReference teamAreaHierarchyRecord_Parent;
    private final EAttribute accessGroup_Name;
    private final EAttribute accessGroup_Description;
    private final EAttribute accessGroup_GroupContextId;

    private final ItemType processAreaType;
    private final ItemType projectAreaType;
    private final ItemType teamAreaType;
    private final ItemType accessGroupType;

    private ProcessPackage() {
        super("process", eNS_URI); //$NON-NLS-1$
        RepositoryPackage repo = RepositoryPackage.eINSTANCE;
        EcorePackage ecore = EcorePackage.eINSTANCE;

        processAreaHandle = newClass("ProcessAreaHandle", null, repo.getAuditableHandle()); //$NON-NLS-1$
        processArea = newClass("ProcessArea", null, repo.getAuditable(), processAreaHandle); //$NON-NLS-1$
        projectAreaHandle = newClass("ProjectAreaHandle", ProjectAreaHandleImpl::new, processAreaHandle); //$NON-NLS-1$
        projectArea = newClass("ProjectArea", ProjectAreaImpl::new, processArea, projectAreaHandle); //$NON-NLS-1$
        teamAreaHandle = newClass("TeamAreaHandle", TeamAreaHandleImpl::new, processAreaHandle); //$NON-NLS-1$
        teamArea = newClass("TeamArea", TeamAreaImpl::new, processArea, teamAreaHandle); //$NON-NLS-1$
        teamAreaHierarchyRecord = newClass("TeamAreaHierarchyRecord", TeamAreaHierarchyRecordImpl::new, repo.getHelper()); //$NON-NLS-1$
        accessGroupHandle = newClass("AccessGroupHandle", AccessGroupHandleImpl::new, repo.getAuditableHandle()); //$NON-NLS-1$
        accessGroup = newClass("AccessGroup", AccessGroupImpl::new, repo.getAuditable(), accessGroupHandle); //$NON-NLS-1$

        processArea_Name = newAttribute(processArea, "name", ecore.getEString()); //$NON-NLS-1$
        processArea_Archived = newAttribute(processArea, "archived", ecore.getEBoolean()); //$NON-NLS-1$
        processArea_Members = newReference(processArea, "members", repo.getContributorHandle(), false, true); //$NON-NLS-1$
        processArea_ProjectArea = newReference(processArea, "projectArea", projectAreaHandle, false, false); //$NON-NLS-1$
        projectArea_TeamAreaHierarchy = newReference(projectArea, "teamAreaHierarchy", teamAreaHierarchyRecord, true, true); //$NON-NLS-1$
        // the project's configuration data by configuration point id, kept with the item in memory only
        projectArea_ConfigurationData = newAttribute(projectArea, "configurationData", ecore.getEJavaObject()); //$NON-NLS-1$
        projectArea_ConfigurationData.setTransient(true);
        teamAreaHierarchyRecord_TeamArea = newReference(teamAreaHierarchyRecord, "teamArea", teamAreaHandle, false, false); //$NON-NLS-1$
        teamAreaHierarchyRecord_Parent = newReference(teamAreaHierarchyRecord, "parent", teamAreaHandle, false, false); //$NON-NLS-1$
        accessGroup_Name = newAttribute(accessGroup, "name", ecore.getEString()); //$NON-NLS-1$
        accessGroup_Description = newAttribute(accessGroup, "description", ecore.getEString()); //$NON-NLS-1$
        accessGroup_GroupContextId = newAttribute(accessGroup, "groupContextId", repo.getUUID()); //$NON-NLS-1$

        processAreaType = newItemType(processArea, processAreaHandle);
        projectAreaType = newItemType(projectArea, projectAreaHandle);
        teamAreaType = newItemType(teamArea, teamAreaHandle);
        accessGroupType = newItemType(accessGroup, accessGroupHandle);
    }

    public EClass getProcessAreaHandle() {
        return processAreaHandle;
    }

    public EClass getProcessArea() {
        return processArea;
    }

    public EClass getProjectAreaHandle() {
        return projectAreaHandle;
    }

    public EClass getProjectArea() {
        return projectArea;
    }

    public EClass getTeamAreaHandle() {
        return teamAreaHandle;
    }

    public EClass getTeamArea() {
        return teamArea;
    }

    public EClass getTeamAreaHierarchyRecord() {
        return teamAreaHierarchyRecord;
    }

    public EClass getAccessGroupHandle() {
        return accessGroupHandle;
    }

    public EClass getAccessGroup() {
        return accessGroup;
    }

    public EAttribute getProcessArea_Name() {
        return processArea_Name;
    }

    public EAttribute getProcessArea_Archived() {
        return processArea_Archived;
    }

    public EReference getProcessArea_Members() {
        return processArea_Members;
    }

    public EReference getProcessArea_ProjectArea() {
        return processArea_ProjectArea;
    }

    public EReference getProjectArea_TeamAreaHierarchy() {
        return projectArea_TeamAreaHierarchy;
    }

    /** A map of configuration point id to configuration data. */
    public EAttribute getProjectArea_ConfigurationData() {
        return projectArea_ConfigurationData;
    }

    public EReference getTeamAreaHierarchyRecord_TeamArea() {
        return teamAreaHierarchyRecord_TeamArea;
    }

    public EReference getTeamAreaHierarchyRecord_Parent() {
        return teamAreaHierarchyRecord_Parent;
    }

    public EAttribute getAccessGroup_Name() {
        return accessGroup_Name;
    }

    public EAttribute getAccessGroup_Description() {
        return accessGroup_Description;
    }

    public EAttribute getAccessGroup_GroupContextId() {
        return accessGroup_GroupContextId;
    }

    public ItemType getProcessAreaType() {
        return processAreaType;
    }

    public ItemType getProjectAreaType() {
        return projectAreaType;
    }

    public ItemType getTeamAreaType() {
        return teamAreaType;
    }

    public ItemType getAccessGroupType() {
        return accessGroupType;
    }
}
