// Stand-in for the source-control API library: the implementation of
// the record of a change set that a contributor suspended.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Suspended;

public class SuspendedImpl extends SimpleItemImpl implements Suspended {

    public SuspendedImpl() {
        this(ScmPackage.eINSTANCE.getSuspended());
    }

    protected SuspendedImpl(EClass eClass) {
        super(eClass);
    }

    public IChangeSetHandle getChangeSet() {
        return (IChangeSetHandle) eGet(ScmPackage.eINSTANCE.getSuspended_ChangeSet());
    }

    public void setChangeSet(IChangeSetHandle value) {
        eSet(ScmPackage.eINSTANCE.getSuspended_ChangeSet(), value);
    }

    public IContributorHandle getContributor() {
        return (IContributorHandle) eGet(ScmPackage.eINSTANCE.getSuspended_Contributor());
    }

    public void setContributor(IContributorHandle value) {
        eSet(ScmPackage.eINSTANCE.getSuspended_Contributor(), value);
    }
}
