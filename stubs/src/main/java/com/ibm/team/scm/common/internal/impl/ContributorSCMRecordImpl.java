// Stand-in for the source-control API library: the implementation of
// the per-contributor source-control record (lock, pending and suspend times).
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ContributorSCMRecordImpl extends SimpleItemImpl implements ContributorSCMRecord {

    public ContributorSCMRecordImpl() {
        this(ScmPackage.eINSTANCE.getContributorSCMRecord());
    }

    protected ContributorSCMRecordImpl(EClass eClass) {
        super(eClass);
    }

    public IContributorHandle getContributor() {
        return (IContributorHandle) eGet(ScmPackage.eINSTANCE.getContributorSCMRecord_Contributor());
    }

    public void setContributor(IContributorHandle value) {
        eSet(ScmPackage.eINSTANCE.getContributorSCMRecord_Contributor(), value);
    }

    public long getLockTime() {
        return (Long) eGet(ScmPackage.eINSTANCE.getContributorSCMRecord_LockTime());
    }

    public void setLockTime(long value) {
        eSet(ScmPackage.eINSTANCE.getContributorSCMRecord_LockTime(), value);
    }

    public long getPendingTime() {
        return (Long) eGet(ScmPackage.eINSTANCE.getContributorSCMRecord_PendingTime());
    }

    public void setPendingTime(long value) {
        eSet(ScmPackage.eINSTANCE.getContributorSCMRecord_PendingTime(), value);
    }

    public long getSuspendTime() {
        return (Long) eGet(ScmPackage.eINSTANCE.getContributorSCMRecord_SuspendTime());
    }

    public void setSuspendTime(long value) {
        eSet(ScmPackage.eINSTANCE.getContributorSCMRecord_SuspendTime(), value);
    }
}
