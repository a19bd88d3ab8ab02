// Stand-in for the source-control API library: the implementation of a conflict on one versionable in a component entry.
package com.ibm.team.scm.common.internal.impl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.MergeDetail;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ConflictImpl extends HelperImpl implements Conflict {

    public ConflictImpl() {
        this(ScmPackage.eINSTANCE.getConflict());
    }

    protected ConflictImpl(EClass eClass) {
        super(eClass);
    }

    public IVersionableHandle getVersionable() {
        return (IVersionableHandle) eGet(ScmPackage.eINSTANCE.getConflict_Versionable());
    }

    public void setVersionable(IVersionableHandle value) {
        eSet(ScmPackage.eINSTANCE.getConflict_Versionable(), value);
    }

    public UUID getCommonAncestorStateId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getConflict_CommonAncestorStateId());
    }

    public void setCommonAncestorStateId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getConflict_CommonAncestorStateId(), value);
    }

    public UUID getMergeStateId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getConflict_MergeStateId());
    }

    public void setMergeStateId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getConflict_MergeStateId(), value);
    }

    public UUID getOldCurrent() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getConflict_OldCurrent());
    }

    public void setOldCurrent(UUID value) {
        eSet(ScmPackage.eINSTANCE.getConflict_OldCurrent(), value);
    }

    public UUID getOriginalSelectedContributorStateId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getConflict_OriginalSelectedContributorStateId());
    }

    public void setOriginalSelectedContributorStateId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getConflict_OriginalSelectedContributorStateId(), value);
    }

    public UUID getProposedContributorStateId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getConflict_ProposedContributorStateId());
    }

    public void setProposedContributorStateId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getConflict_ProposedContributorStateId(), value);
    }

    public UUID getSelectedContributorStateId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getConflict_SelectedContributorStateId());
    }

    public void setSelectedContributorStateId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getConflict_SelectedContributorStateId(), value);
    }

    public boolean isIncidental() {
        return (Boolean) eGet(ScmPackage.eINSTANCE.getConflict_Incidental());
    }

    public void setIncidental(boolean value) {
        eSet(ScmPackage.eINSTANCE.getConflict_Incidental(), value);
    }

    @SuppressWarnings("unchecked")
    public List<MergeDetail> getItemSpecificMergeDetails() {
        return (List<MergeDetail>) eGet(ScmPackage.eINSTANCE.getConflict_ItemSpecificMergeDetails());
    }
}
