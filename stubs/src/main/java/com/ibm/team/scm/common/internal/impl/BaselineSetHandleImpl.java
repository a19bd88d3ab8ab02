// Stand-in for the source-control API library: the implementation of handles to snapshots.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.BaselineSetHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class BaselineSetHandleImpl extends SimpleItemHandleImpl implements BaselineSetHandle {

    public BaselineSetHandleImpl() {
        this(ScmPackage.eINSTANCE.getBaselineSetHandle());
    }

    protected BaselineSetHandleImpl(EClass eClass) {
        super(eClass);
    }
}
