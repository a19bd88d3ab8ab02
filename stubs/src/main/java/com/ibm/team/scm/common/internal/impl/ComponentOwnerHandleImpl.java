// Stand-in for the source-control API library: the implementation of handles to component owner records.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ComponentOwnerHandleImpl extends SimpleItemHandleImpl implements ComponentOwnerHandle {

    public ComponentOwnerHandleImpl() {
        this(ScmPackage.eINSTANCE.getComponentOwnerHandle());
    }

    protected ComponentOwnerHandleImpl(EClass eClass) {
        super(eClass);
    }
}
