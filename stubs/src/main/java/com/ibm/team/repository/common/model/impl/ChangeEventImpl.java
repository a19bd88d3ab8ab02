// Stand-in for the host platform: the implementation of change events.
package com.ibm.team.repository.common.model.impl;

import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ChangeEventImpl extends UnmanagedItemImpl implements ChangeEvent {

    public ChangeEventImpl() {
        this(RepositoryPackage.eINSTANCE.getChangeEvent());
    }

    protected ChangeEventImpl(EClass eClass) {
        super(eClass);
    }

    private static Timestamp timestamp(Date date) {
        return date == null || date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
    }

    public String getCategory() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getChangeEvent_Category());
    }

    public void setCategory(String category) {
        eSet(RepositoryPackage.eINSTANCE.getChangeEvent_Category(), category);
    }

    public String getTitle() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getChangeEvent_Title());
    }

    public void setTitle(String title) {
        eSet(RepositoryPackage.eINSTANCE.getChangeEvent_Title(), title);
    }

    public String getDescription() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getChangeEvent_Description());
    }

    public void setDescription(String description) {
        eSet(RepositoryPackage.eINSTANCE.getChangeEvent_Description(), description);
    }

    public IContributorHandle getAuthor() {
        return (IContributorHandle) eGet(RepositoryPackage.eINSTANCE.getChangeEvent_Author());
    }

    public IAuditableHandle getProcessArea() {
        return (IAuditableHandle) eGet(RepositoryPackage.eINSTANCE.getChangeEvent_ProcessArea());
    }

    public void setAuthor(IContributorHandle author) {
        eSet(RepositoryPackage.eINSTANCE.getChangeEvent_Author(), author);
    }

    public void setProcessArea(IAuditableHandle processArea) {
        eSet(RepositoryPackage.eINSTANCE.getChangeEvent_ProcessArea(), processArea);
    }

    public IItemHandle getItem() {
        return (IItemHandle) eGet(RepositoryPackage.eINSTANCE.getChangeEvent_Item());
    }

    public void setItem(IItemHandle item) {
        eSet(RepositoryPackage.eINSTANCE.getChangeEvent_Item(), item);
    }

    public void setTime(Date time) {
        eSet(RepositoryPackage.eINSTANCE.getChangeEvent_EventTime(), timestamp(time));
    }

    public void setExpiration(Date expiration) {
        eSet(RepositoryPackage.eINSTANCE.getChangeEvent_Expiration(), timestamp(expiration));
    }

    public String getOwnerNamespace() {
        return (String) eGet(RepositoryPackage.eINSTANCE.getChangeEvent_OwnerNamespace());
    }

    public void setOwnerNamespace(String ownerNamespace) {
        eSet(RepositoryPackage.eINSTANCE.getChangeEvent_OwnerNamespace(), ownerNamespace);
    }
}
