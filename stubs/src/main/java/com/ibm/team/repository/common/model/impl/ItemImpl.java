// Stand-in for the host platform: the implementation of stored items.
package com.ibm.team.repository.common.model.impl;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ItemImpl extends ItemHandleImpl implements Item {

    private boolean complete = true;

    private Timestamp requestedModified;

    protected ItemImpl(EClass eClass) {
        super(eClass);
    }

    public IItemHandle getItemHandle() {
        return getItemType().createItemHandle(getItemId(), null);
    }

    public IItemHandle getStateHandle() {
        return getItemType().createItemHandle(getItemId(), getStateId());
    }

    public void initNew() {
        setItemId(UUID.generate());
        setStateId(null);
        setWorkingCopy(true);
    }

    public boolean isInitialState() {
        return getStateId() == null;
    }

    public void setRequestedModified(Timestamp modified) {
        this.requestedModified = modified;
    }

    public Timestamp getRequestedModified() {
        return requestedModified;
    }

    public IItem getWorkingCopy() {
        Item copy = EcoreUtil.copy(this);
        copy.setWorkingCopy(true);
        copy.setImmutable(false);
        copy.setComplete(complete);
        return copy;
    }

    public boolean isWorkingCopy() {
        return (Boolean) eGet(RepositoryPackage.eINSTANCE.getItem_WorkingCopy());
    }

    public void setWorkingCopy(boolean workingCopy) {
        eSet(RepositoryPackage.eINSTANCE.getItem_WorkingCopy(), workingCopy);
    }

    /** False when the item was fetched with only some of its properties. */
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Timestamp getModified() {
        return (Timestamp) eGet(RepositoryPackage.eINSTANCE.getItem_Modified());
    }

    public void setModified(Date modified) {
        Date value = modified == null || modified instanceof Timestamp ? modified : new Timestamp(modified.getTime());
        eSet(RepositoryPackage.eINSTANCE.getItem_Modified(), value);
    }

    public IContributorHandle getModifiedBy() {
        return (IContributorHandle) eGet(RepositoryPackage.eINSTANCE.getItem_ModifiedBy());
    }

    public void setModifiedBy(IContributorHandle modifiedBy) {
        eSet(RepositoryPackage.eINSTANCE.getItem_ModifiedBy(), modifiedBy);
    }

    @SuppressWarnings("unchecked")
    private <V> Map<String, V> extensions(EReference feature) {
        return ((EMap<String, V>) eGet(feature)).map();
    }

    /** The item's string extensions, a live map. */
    public Map<String, String> getMediumStringExtensions() {
        return extensions(RepositoryPackage.eINSTANCE.getItem_MediumStringExtensions());
    }

    public Map<String, Integer> getIntExtensions() {
        return extensions(RepositoryPackage.eINSTANCE.getItem_IntExtensions());
    }

    public Map<String, Boolean> getBooleanExtensions() {
        return extensions(RepositoryPackage.eINSTANCE.getItem_BooleanExtensions());
    }

    public Map<String, Timestamp> getTimestampExtensions() {
        return extensions(RepositoryPackage.eINSTANCE.getItem_TimestampExtensions());
    }

    public String getStringExtension(String key) {
        return getMediumStringExtensions().get(key);
    }

    /** Sets the string extension {@code key}; a null value removes it. */
    public void setStringExtension(String key, String value) {
        if (value == null) {
            getMediumStringExtensions().remove(key);
        } else {
            getMediumStringExtensions().put(key, value);
        }
    }

    /** The value of the feature named {@code propertyName}. */
    public Object getPropertyValue(String propertyName) {
        EStructuralFeature feature = eClass().getEStructuralFeature(propertyName);
        if (feature == null) {
            throw new IllegalArgumentException("No property " + propertyName + " in " + eClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return eGet(feature);
    }

    public Date modified() {
        return getModified();
    }

    public Object getAdapter(Class<?> adapter) {
        return adapter.isInstance(this) ? this : null;
    }

    public UUID getContextId() {
        return (UUID) eGet(RepositoryPackage.eINSTANCE.getItem_ContextId());
    }

    public void setContextId(UUID contextId) {
        eSet(RepositoryPackage.eINSTANCE.getItem_ContextId(), contextId);
    }
}
