// Stand-in for the host platform: the implementation of handles to access groups.
package com.ibm.team.process.internal.common.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

public class AccessGroupHandleImpl extends AuditableHandleImpl implements IAccessGroupHandle {

    public AccessGroupHandleImpl() {
        this(ProcessPackage.eINSTANCE.getAccessGroupHandle());
    }

    protected AccessGroupHandleImpl(EClass eClass) {
        super(eClass);
    }
}
