// Stand-in for the source-control API library: the implementation of a state merged into a change.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmPackage;

public class MergeStateImpl extends HelperImpl implements MergeState {

    public MergeStateImpl() {
        this(ScmPackage.eINSTANCE.getMergeState());
    }

    protected MergeStateImpl(EClass eClass) {
        super(eClass);
    }

    public UUID getState() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getMergeState_State());
    }

    public void setState(UUID value) {
        eSet(ScmPackage.eINSTANCE.getMergeState_State(), value);
    }

    public int getKind() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getMergeState_Kind());
    }

    public void setKind(int value) {
        eSet(ScmPackage.eINSTANCE.getMergeState_Kind(), value);
    }

    public boolean isSetKind() {
        return eIsSet(ScmPackage.eINSTANCE.getMergeState_Kind());
    }

    public void unsetKind() {
        eUnset(ScmPackage.eINSTANCE.getMergeState_Kind());
    }
}
