// Stand-in for the source-control API library: the implementation of
// the state of one versionable selected in a configuration.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;

public class StateSelectionImpl extends HelperImpl implements StateSelection {

    public StateSelectionImpl() {
        this(ScmPackage.eINSTANCE.getStateSelection());
    }

    protected StateSelectionImpl(EClass eClass) {
        super(eClass);
    }

    public IVersionableHandle getItem() {
        return (IVersionableHandle) eGet(ScmPackage.eINSTANCE.getStateSelection_Item());
    }

    public void setItem(IVersionableHandle value) {
        eSet(ScmPackage.eINSTANCE.getStateSelection_Item(), value);
    }

    public UUID getState() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getStateSelection_State());
    }

    public void setState(UUID value) {
        eSet(ScmPackage.eINSTANCE.getStateSelection_State(), value);
    }

    public boolean isSetState() {
        return eIsSet(ScmPackage.eINSTANCE.getStateSelection_State());
    }

    public void unsetState() {
        eUnset(ScmPackage.eINSTANCE.getStateSelection_State());
    }

    public UUID getParent() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getStateSelection_Parent());
    }

    public void setParent(UUID value) {
        eSet(ScmPackage.eINSTANCE.getStateSelection_Parent(), value);
    }

    public String getName() {
        return (String) eGet(ScmPackage.eINSTANCE.getStateSelection_Name());
    }

    public void setName(String value) {
        eSet(ScmPackage.eINSTANCE.getStateSelection_Name(), value);
    }

    public UUID getLockedBy() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getStateSelection_LockedBy());
    }

    public void setLockedBy(UUID value) {
        eSet(ScmPackage.eINSTANCE.getStateSelection_LockedBy(), value);
    }

    public boolean isOverride() {
        return (Boolean) eGet(ScmPackage.eINSTANCE.getStateSelection_Override());
    }

    public void setOverride(boolean value) {
        eSet(ScmPackage.eINSTANCE.getStateSelection_Override(), value);
    }
}
