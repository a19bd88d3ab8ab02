// Stand-in for the source-control API library: the implementation of handles to component entries.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ComponentEntryHandleImpl extends SimpleItemHandleImpl implements ComponentEntryHandle {

    public ComponentEntryHandleImpl() {
        this(ScmPackage.eINSTANCE.getComponentEntryHandle());
    }

    protected ComponentEntryHandleImpl(EClass eClass) {
        super(eClass);
    }
}
