// Stand-in for the host platform: the implementation of access groups.
package com.ibm.team.process.internal.common.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

public class AccessGroupImpl extends AuditableImpl implements IAccessGroup {

    public AccessGroupImpl() {
        this(ProcessPackage.eINSTANCE.getAccessGroup());
    }

    protected AccessGroupImpl(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String) eGet(ProcessPackage.eINSTANCE.getAccessGroup_Name());
    }

    public void setName(String name) {
        eSet(ProcessPackage.eINSTANCE.getAccessGroup_Name(), name);
    }

    public String getDescription() {
        return (String) eGet(ProcessPackage.eINSTANCE.getAccessGroup_Description());
    }

    public void setDescription(String description) {
        eSet(ProcessPackage.eINSTANCE.getAccessGroup_Description(), description);
    }

    public UUID getGroupContextId() {
        return (UUID) eGet(ProcessPackage.eINSTANCE.getAccessGroup_GroupContextId());
    }

    public void setGroupContextId(UUID groupContextId) {
        eSet(ProcessPackage.eINSTANCE.getAccessGroup_GroupContextId(), groupContextId);
    }
}
