// Stand-in for the source-control API library: the implementation of handles to a component.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ComponentHandleImpl extends AuditableHandleImpl implements ComponentHandle {

    public ComponentHandleImpl() {
        this(ScmPackage.eINSTANCE.getComponentHandle());
    }

    protected ComponentHandleImpl(EClass eClass) {
        super(eClass);
    }
}
