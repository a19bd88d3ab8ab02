// Stand-in for the host platform: the implementation of 
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ContributorDetailsImpl extends AuditableImpl implements ContributorDetails {

    public ContributorDetailsImpl() {
        this(RepositoryPackage.eINSTANCE.getContributorDetails());
    }

    protected ContributorDetailsImpl(EClass eClass) {
        super(eClass);
    }
}
