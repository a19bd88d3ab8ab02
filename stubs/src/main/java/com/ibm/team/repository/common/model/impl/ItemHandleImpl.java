// Stand-in for the host platform: the implementation of item handles. All values live in the EMF
// object's dynamic settings, so reflective access (eGet/eSet) and the getters agree.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ItemHandleImpl extends DynamicEObjectImpl implements ItemHandle {

    private IItem fullState;

    protected ItemHandleImpl(EClass eClass) {
        super(eClass);
    }

    public UUID getItemId() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
    }

    public void setItemId(UUID itemId) {
        eSet(RepositoryPackage.eINSTANCE.getItemHandle_ItemId(), itemId);
    }

    public UUID getStateId() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getItemHandle_StateId());
    }

    public void setStateId(UUID stateId) {
        eSet(RepositoryPackage.eINSTANCE.getItemHandle_StateId(), stateId);
    }

    public boolean hasStateId() {
        return getStateId() != null;
    }

    public boolean isImmutable() {
        return (Boolean) eGet(RepositoryPackage.eINSTANCE.getItemHandle_Immutable());
    }

    public void setImmutable(boolean immutable) {
        eSet(RepositoryPackage.eINSTANCE.getItemHandle_Immutable(), immutable);
    }

    /**
     * Only sets the immutable flag, and no setter in these stub classes checks it, so a protected
     * item can still be changed here; on the platform, a protected item refuses changes to its
     * properties.
     */
    public void protect() {
        setImmutable(true);
    }

    public IItemType getItemType() {
        return ItemType.forEClass(eClass());
    }

    public boolean isUnmanaged() {
        return getItemType().isUnmanaged();
    }

    public boolean isAuditable() {
        return RepositoryPackage.eINSTANCE.getAuditableHandle().isSuperTypeOf(eClass());
    }

    public boolean isSimple() {
        return RepositoryPackage.eINSTANCE.getSimpleItemHandle().isSuperTypeOf(eClass());
    }

    public boolean sameItemId(IItemHandle other) {
        return other != null && getItemId() != null && getItemId().equals(other.getItemId());
    }

    public boolean sameStateId(IItemHandle other) {
        return other != null && getStateId() != null && getStateId().equals(other.getStateId());
    }

    public IItem getFullState() {
        return fullState;
    }

    public boolean hasFullState() {
        return fullState != null;
    }

    public void setFullState(IItem fullState) {
        this.fullState = fullState;
    }

    @Override
    public String toString() {
        return eClass().getName() + '[' + getItemId() + ", " + getStateId() + ']'; //$NON-NLS-1$
    }
}
