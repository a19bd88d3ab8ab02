// Stand-in for the source-control API library: the implementation of handles to change histories.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ChangeHistoryHandleImpl extends SimpleItemHandleImpl implements ChangeHistoryHandle {

    public ChangeHistoryHandleImpl() {
        this(ScmPackage.eINSTANCE.getChangeHistoryHandle());
    }

    protected ChangeHistoryHandleImpl(EClass eClass) {
        super(eClass);
    }
}
