// Stand-in for the host platform: the implementation of handles to auditable items.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.AuditableHandle;

public class AuditableHandleImpl extends ManagedItemHandleImpl implements AuditableHandle {

    protected AuditableHandleImpl(EClass eClass) {
        super(eClass);
    }
}
