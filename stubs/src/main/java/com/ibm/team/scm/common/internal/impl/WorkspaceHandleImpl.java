// Stand-in for the source-control API library: the implementation of handles to a workspace or stream.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.WorkspaceHandle;

public class WorkspaceHandleImpl extends SimpleItemHandleImpl implements WorkspaceHandle {

    public WorkspaceHandleImpl() {
        this(ScmPackage.eINSTANCE.getWorkspaceHandle());
    }

    protected WorkspaceHandleImpl(EClass eClass) {
        super(eClass);
    }
}
