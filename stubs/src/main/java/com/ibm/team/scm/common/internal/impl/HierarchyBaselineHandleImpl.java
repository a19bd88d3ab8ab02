// Stand-in for the source-control API library: the implementation of handles to hierarchy baselines.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.HierarchyBaselineHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class HierarchyBaselineHandleImpl extends SimpleItemHandleImpl implements HierarchyBaselineHandle {

    public HierarchyBaselineHandleImpl() {
        this(ScmPackage.eINSTANCE.getHierarchyBaselineHandle());
    }

    protected HierarchyBaselineHandleImpl(EClass eClass) {
        super(eClass);
    }
}
