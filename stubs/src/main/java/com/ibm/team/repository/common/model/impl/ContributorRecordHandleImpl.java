// Stand-in for the host platform: the implementation of 
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ContributorRecordHandleImpl extends AuditableHandleImpl implements ContributorRecordHandle {

    public ContributorRecordHandleImpl() {
        this(RepositoryPackage.eINSTANCE.getContributorRecordHandle());
    }

    protected ContributorRecordHandleImpl(EClass eClass) {
        super(eClass);
    }
}
