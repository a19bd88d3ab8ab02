// Stand-in for the source-control API library: the implementation of handles to versionables.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.UnmanagedItemHandleImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.VersionableHandle;

public class VersionableHandleImpl extends UnmanagedItemHandleImpl implements VersionableHandle {

    public VersionableHandleImpl() {
        this(ScmPackage.eINSTANCE.getVersionableHandle());
    }

    protected VersionableHandleImpl(EClass eClass) {
        super(eClass);
    }
}
