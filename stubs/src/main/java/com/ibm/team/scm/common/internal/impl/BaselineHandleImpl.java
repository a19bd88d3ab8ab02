// Stand-in for the source-control API library: the implementation of handles to a baseline.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class BaselineHandleImpl extends AuditableHandleImpl implements BaselineHandle {

    public BaselineHandleImpl() {
        this(ScmPackage.eINSTANCE.getBaselineHandle());
    }

    protected BaselineHandleImpl(EClass eClass) {
        super(eClass);
    }
}
