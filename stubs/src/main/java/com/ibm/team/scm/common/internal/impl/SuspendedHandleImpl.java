// Stand-in for the source-control API library: the implementation of handles to suspended records.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.SuspendedHandle;

public class SuspendedHandleImpl extends SimpleItemHandleImpl implements SuspendedHandle {

    public SuspendedHandleImpl() {
        this(ScmPackage.eINSTANCE.getSuspendedHandle());
    }

    protected SuspendedHandleImpl(EClass eClass) {
        super(eClass);
    }
}
