// Stand-in for the source-control API library: the implementation of handles to historic bases.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.HistoricBasisHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class HistoricBasisHandleImpl extends SimpleItemHandleImpl implements HistoricBasisHandle {

    public HistoricBasisHandleImpl() {
        this(ScmPackage.eINSTANCE.getHistoricBasisHandle());
    }

    protected HistoricBasisHandleImpl(EClass eClass) {
        super(eClass);
    }
}
