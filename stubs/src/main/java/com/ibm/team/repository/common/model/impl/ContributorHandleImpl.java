// Stand-in for the host platform: the implementation of handles to contributors.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ContributorHandleImpl extends AuditableHandleImpl implements ContributorHandle {

    public ContributorHandleImpl() {
        this(RepositoryPackage.eINSTANCE.getContributorHandle());
    }

    protected ContributorHandleImpl(EClass eClass) {
        super(eClass);
    }
}
