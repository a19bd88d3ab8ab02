// Stand-in for the source-control API library: the implementation of handles to progress monitors.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.RepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class RepositoryProgressMonitorHandleImpl extends SimpleItemHandleImpl implements RepositoryProgressMonitorHandle {

    public RepositoryProgressMonitorHandleImpl() {
        this(ScmPackage.eINSTANCE.getRepositoryProgressMonitorHandle());
    }

    protected RepositoryProgressMonitorHandleImpl(EClass eClass) {
        super(eClass);
    }
}
