// Stand-in for the source-control API library: the implementation of the record of who owns a component and who may read it.
package com.ibm.team.scm.common.internal.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;

public class ComponentOwnerImpl extends SimpleItemImpl implements ComponentOwner {

    public ComponentOwnerImpl() {
        this(ScmPackage.eINSTANCE.getComponentOwner());
    }

    protected ComponentOwnerImpl(EClass eClass) {
        super(eClass);
    }

    public IComponentHandle getComponent() {
        return (IComponentHandle) eGet(ScmPackage.eINSTANCE.getComponentOwner_Component());
    }

    public void setComponent(IComponentHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponentOwner_Component(), value);
    }

    public IAuditableHandle getOwner() {
        return (IAuditableHandle) eGet(ScmPackage.eINSTANCE.getComponentOwner_Owner());
    }

    public void setOwner(IAuditableHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponentOwner_Owner(), value);
    }

    public UUID getCustomContext() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getComponentOwner_CustomContext());
    }

    public void setCustomContext(UUID value) {
        eSet(ScmPackage.eINSTANCE.getComponentOwner_CustomContext(), value);
    }

    public int getReadPermissionMode() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getComponentOwner_ReadPermissionMode());
    }

    public void setReadPermissionMode(int value) {
        eSet(ScmPackage.eINSTANCE.getComponentOwner_ReadPermissionMode(), value);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties() {
        Object value = eGet(ScmPackage.eINSTANCE.getComponentOwner_Properties());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getComponentOwner_Properties(), value);
        }
        return (Map<String, String>) value;
    }

    public IReadScope getReadScope() {
        return ReadScopeUtils.readScopeFor(getReadPermissionMode(), getCustomContext(), getOwner());
    }
}
