// Stand-in for the source-control API library: the implementation of the custom attributes of a versionable state.
package com.ibm.team.scm.common.internal.impl;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.ScmPackage;

public class CustomAttributeImpl extends SimpleItemImpl implements CustomAttribute {

    public CustomAttributeImpl() {
        this(ScmPackage.eINSTANCE.getCustomAttribute());
    }

    protected CustomAttributeImpl(EClass eClass) {
        super(eClass);
    }

    public IVersionableHandle getVersionableHandle() {
        return (IVersionableHandle) eGet(ScmPackage.eINSTANCE.getCustomAttribute_VersionableHandle());
    }

    public void setVersionableHandle(IVersionableHandle value) {
        eSet(ScmPackage.eINSTANCE.getCustomAttribute_VersionableHandle(), value);
    }

    public boolean isSetVersionableHandle() {
        return eIsSet(ScmPackage.eINSTANCE.getCustomAttribute_VersionableHandle());
    }

    public void unsetVersionableHandle() {
        eUnset(ScmPackage.eINSTANCE.getCustomAttribute_VersionableHandle());
    }

    public UUID getVersionableStateId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getCustomAttribute_VersionableStateId());
    }

    public void setVersionableStateId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getCustomAttribute_VersionableStateId(), value);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getMediumStringExtensions() {
        Object value = eGet(ScmPackage.eINSTANCE.getCustomAttribute_MediumStringExtensions());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getCustomAttribute_MediumStringExtensions(), value);
        }
        return (Map<String, String>) value;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Integer> getIntExtensions() {
        Object value = eGet(ScmPackage.eINSTANCE.getCustomAttribute_IntExtensions());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getCustomAttribute_IntExtensions(), value);
        }
        return (Map<String, Integer>) value;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Boolean> getBooleanExtensions() {
        Object value = eGet(ScmPackage.eINSTANCE.getCustomAttribute_BooleanExtensions());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getCustomAttribute_BooleanExtensions(), value);
        }
        return (Map<String, Boolean>) value;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Timestamp> getTimestampExtensions() {
        Object value = eGet(ScmPackage.eINSTANCE.getCustomAttribute_TimestampExtensions());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getCustomAttribute_TimestampExtensions(), value);
        }
        return (Map<String, Timestamp>) value;
    }
}
