// Stand-in for the host platform: the implementation of contributors.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ContributorImpl extends AuditableImpl implements Contributor {

    public ContributorImpl() {
        this(RepositoryPackage.eINSTANCE.getContributor());
    }

    protected ContributorImpl(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getContributor_Name());
    }

    public void setName(String name) {
        eSet(RepositoryPackage.eINSTANCE.getContributor_Name(), name);
    }

    public String getUserId() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getContributor_UserId());
    }

    public void setUserId(String userId) {
        eSet(RepositoryPackage.eINSTANCE.getContributor_UserId(), userId);
    }

    public String getEmailAddress() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getContributor_EmailAddress());
    }

    public void setEmailAddress(String emailAddress) {
        eSet(RepositoryPackage.eINSTANCE.getContributor_EmailAddress(), emailAddress);
    }

    public boolean isArchived() {
        return (Boolean) eGet(RepositoryPackage.eINSTANCE.getContributor_Archived());
    }

    public void setArchived(boolean archived) {
        eSet(RepositoryPackage.eINSTANCE.getContributor_Archived(), archived);
    }

    public IContributorDetailsHandle getDetails() {
        return (IContributorDetailsHandle) eGet(RepositoryPackage.eINSTANCE.getContributor_Details());
    }

    public void setDetails(IContributorDetailsHandle details) {
        eSet(RepositoryPackage.eINSTANCE.getContributor_Details(), details);
    }
}
