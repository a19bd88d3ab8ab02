// Stand-in for the source-control API library: the implementation of one change set in a change history.
package com.ibm.team.scm.common.internal.impl;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ChangeHistoryEntryImpl extends HelperImpl implements ChangeHistoryEntry {

    public ChangeHistoryEntryImpl() {
        this(ScmPackage.eINSTANCE.getChangeHistoryEntry());
    }

    protected ChangeHistoryEntryImpl(EClass eClass) {
        super(eClass);
    }

    public IChangeSetHandle getChangeSet() {
        return (IChangeSetHandle) eGet(ScmPackage.eINSTANCE.getChangeHistoryEntry_ChangeSet());
    }

    public void setChangeSet(IChangeSetHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeHistoryEntry_ChangeSet(), value);
    }

    public IContributorHandle getCreatedBy() {
        return (IContributorHandle) eGet(ScmPackage.eINSTANCE.getChangeHistoryEntry_CreatedBy());
    }

    public void setCreatedBy(IContributorHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeHistoryEntry_CreatedBy(), value);
    }

    public Timestamp getCreationDate() {
        return (Timestamp) eGet(ScmPackage.eINSTANCE.getChangeHistoryEntry_CreationDate());
    }

    public void setCreationDate(Timestamp value) {
        eSet(ScmPackage.eINSTANCE.getChangeHistoryEntry_CreationDate(), value);
    }
}
