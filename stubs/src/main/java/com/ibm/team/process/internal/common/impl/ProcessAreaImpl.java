// Stand-in for the host platform: the implementation of process areas: name, archived flag,
// members and the project area the area belongs to.
package com.ibm.team.process.internal.common.impl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

public abstract class ProcessAreaImpl extends AuditableImpl implements ProcessArea {

    protected ProcessAreaImpl(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String) eGet(ProcessPackage.eINSTANCE.getProcessArea_Name());
    }

    public void setName(String name) {
        eSet(ProcessPackage.eINSTANCE.getProcessArea_Name(), name);
    }

    public IProjectAreaHandle getProjectArea() {
        return (IProjectAreaHandle) eGet(ProcessPackage.eINSTANCE.getProcessArea_ProjectArea());
    }

    public boolean isArchived() {
        return (Boolean) eGet(ProcessPackage.eINSTANCE.getProcessArea_Archived());
    }

    public void setArchived(boolean archived) {
        eSet(ProcessPackage.eINSTANCE.getProcessArea_Archived(), archived);
    }

    @SuppressWarnings("unchecked")
    private List<IContributorHandle> members() {
        return (List<IContributorHandle>) eGet(ProcessPackage.eINSTANCE.getProcessArea_Members());
    }

    public IContributorHandle[] getMembers() {
        List<IContributorHandle> members = members();
        return members.toArray(new IContributorHandle[members.size()]);
    }

    public boolean hasMember(IContributorHandle contributor) {
        for (IContributorHandle member : members()) {
            if (member.sameItemId(contributor)) {
                return true;
            }
        }
        return false;
    }
}
