// Stand-in for the source-control API library: the implementation of a versionable (a file system item kept in versions).
package com.ibm.team.scm.common.internal.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.UnmanagedItemImpl;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Versionable;

public abstract class VersionableImpl extends UnmanagedItemImpl implements Versionable {

    protected VersionableImpl(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String) eGet(ScmPackage.eINSTANCE.getVersionable_Name());
    }

    public void setName(String value) {
        eSet(ScmPackage.eINSTANCE.getVersionable_Name(), value);
    }

    public UUID getParentId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getVersionable_ParentId());
    }

    public void setParentId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getVersionable_ParentId(), value);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getUserProperties() {
        Object value = eGet(ScmPackage.eINSTANCE.getVersionable_UserProperties());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getVersionable_UserProperties(), value);
        }
        return (Map<String, String>) value;
    }

    public IFolderHandle getParent() {
        UUID parentId = getParentId();
        return parentId == null ? null : (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(parentId, null);
    }

    public void setParent(IFolderHandle parent) {
        setParentId(parent == null ? null : parent.getItemId());
    }

    public void setUserProperty(String name, String value) {
        getUserProperties().put(name, value);
    }

    public void removeUserProperty(String name) {
        getUserProperties().remove(name);
    }
}
