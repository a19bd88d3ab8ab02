// Stand-in for the host platform: the implementation of auditable items, which name the states
// they were saved from (predecessor and merge predecessor state ids).
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class AuditableImpl extends ManagedItemImpl implements Auditable {

    protected AuditableImpl(EClass eClass) {
        super(eClass);
    }

    public UUID getPredecessor() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getAuditable_Predecessor());
    }

    public void setPredecessor(UUID predecessor) {
        eSet(RepositoryPackage.eINSTANCE.getAuditable_Predecessor(), predecessor);
    }

    public UUID getMergePredecessor() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getAuditable_MergePredecessor());
    }

    public void setMergePredecessor(UUID mergePredecessor) {
        eSet(RepositoryPackage.eINSTANCE.getAuditable_MergePredecessor(), mergePredecessor);
    }

    public UUID getWorkingCopyPredecessor() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyPredecessor());
    }

    public void setWorkingCopyPredecessor(UUID predecessor) {
        eSet(RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyPredecessor(), predecessor);
    }

    public UUID getWorkingCopyMergePredecessor() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyMergePredecessor());
    }

    public void setWorkingCopyMergePredecessor(UUID mergePredecessor) {
        eSet(RepositoryPackage.eINSTANCE.getAuditable_WorkingCopyMergePredecessor(), mergePredecessor);
    }

    /** A handle to the state this one was saved from, or null. */
    public IAuditableHandle getPredecessorState() {
        UUID predecessor = getPredecessor();
        return predecessor == null ? null : (IAuditableHandle) getItemType().createItemHandle(getItemId(), predecessor);
    }

    public IAuditableHandle getMergePredecessorState() {
        UUID merge = getMergePredecessor();
        return merge == null ? null : (IAuditableHandle) getItemType().createItemHandle(getItemId(), merge);
    }
}
