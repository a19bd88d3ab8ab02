// Stand-in for the source-control API library: the implementation of handles to contributor records.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ContributorSCMRecordHandleImpl extends SimpleItemHandleImpl implements ContributorSCMRecordHandle {

    public ContributorSCMRecordHandleImpl() {
        this(ScmPackage.eINSTANCE.getContributorSCMRecordHandle());
    }

    protected ContributorSCMRecordHandleImpl(EClass eClass) {
        super(eClass);
    }
}
