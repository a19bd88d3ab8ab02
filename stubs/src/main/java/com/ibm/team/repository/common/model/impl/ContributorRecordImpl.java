// Stand-in for the host platform: the implementation of contributor records.
package com.ibm.team.repository.common.model.impl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.RepositoryPackage;

@SuppressWarnings("unchecked")
public class ContributorRecordImpl extends AuditableImpl implements ContributorRecord {

    public ContributorRecordImpl() {
        this(RepositoryPackage.eINSTANCE.getContributorRecord());
    }

    protected ContributorRecordImpl(EClass eClass) {
        super(eClass);
    }

    public List<IContributorIdentity> getIdentities() {
        return (List<IContributorIdentity>) eGet(RepositoryPackage.eINSTANCE.getContributorRecord_Identities());
    }

    public List<ContributorUserId> getUserIds() {
        return (List<ContributorUserId>) eGet(RepositoryPackage.eINSTANCE.getContributorRecord_UserIds());
    }

    public String getName() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getContributorRecord_Name());
    }

    public void setName(String name) {
        eSet(RepositoryPackage.eINSTANCE.getContributorRecord_Name(), name);
    }

    public String getEmailAddress() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getContributorRecord_EmailAddress());
    }

    public void setEmailAddress(String emailAddress) {
        eSet(RepositoryPackage.eINSTANCE.getContributorRecord_EmailAddress(), emailAddress);
    }

    public boolean isArchived() {
        return (Boolean) eGet(RepositoryPackage.eINSTANCE.getContributorRecord_Archived());
    }

    public void setArchived(boolean archived) {
        eSet(RepositoryPackage.eINSTANCE.getContributorRecord_Archived(), archived);
    }

    public IContributorDetailsHandle getDetails() {
        return (IContributorDetailsHandle) eGet(RepositoryPackage.eINSTANCE.getContributorRecord_Details());
    }

    public void setDetails(IContributorDetailsHandle details) {
        eSet(RepositoryPackage.eINSTANCE.getContributorRecord_Details(), details);
    }
}
