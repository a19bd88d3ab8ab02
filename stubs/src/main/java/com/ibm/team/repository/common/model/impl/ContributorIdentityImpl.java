// Stand-in for the host platform: the implementation of a contributor identity (held in records).
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ContributorIdentityImpl extends DynamicEObjectImpl implements IContributorIdentity {

    public ContributorIdentityImpl() {
        super(RepositoryPackage.eINSTANCE.getContributorIdentity());
    }

    public UUID getId() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getContributorIdentity_Id());
    }

    public void setId(UUID id) {
        eSet(RepositoryPackage.eINSTANCE.getContributorIdentity_Id(), id);
    }

    @Override
    public String toString() {
        return "ContributorIdentity[" + getId() + ']'; //$NON-NLS-1$
    }
}
