// Stand-in for the host platform: the implementation of handles to process areas.
package com.ibm.team.process.internal.common.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.internal.common.ProcessAreaHandle;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

public abstract class ProcessAreaHandleImpl extends AuditableHandleImpl implements ProcessAreaHandle {

    protected ProcessAreaHandleImpl(EClass eClass) {
        super(eClass);
    }
}
