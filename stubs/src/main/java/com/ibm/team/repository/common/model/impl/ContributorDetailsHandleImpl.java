// Stand-in for the host platform: the implementation of 
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.ContributorDetailsHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ContributorDetailsHandleImpl extends AuditableHandleImpl implements ContributorDetailsHandle {

    public ContributorDetailsHandleImpl() {
        this(RepositoryPackage.eINSTANCE.getContributorDetailsHandle());
    }

    protected ContributorDetailsHandleImpl(EClass eClass) {
        super(eClass);
    }
}
