// Stand-in for the source-control API library: the implementation of handles to a change set.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ChangeSetHandleImpl extends AuditableHandleImpl implements ChangeSetHandle {

    public ChangeSetHandleImpl() {
        this(ScmPackage.eINSTANCE.getChangeSetHandle());
    }

    protected ChangeSetHandleImpl(EClass eClass) {
        super(eClass);
    }
}
