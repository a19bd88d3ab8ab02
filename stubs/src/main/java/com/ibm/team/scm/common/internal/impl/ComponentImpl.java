// Stand-in for the source-control API library: the implementation of a component.
package com.ibm.team.scm.common.internal.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ComponentImpl extends AuditableImpl implements Component {

    public ComponentImpl() {
        this(ScmPackage.eINSTANCE.getComponent());
    }

    protected ComponentImpl(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String) eGet(ScmPackage.eINSTANCE.getComponent_Name());
    }

    public void setRealName(String value) {
        eSet(ScmPackage.eINSTANCE.getComponent_Name(), value);
        eSet(ScmPackage.eINSTANCE.getComponent_NormalizedName(), value == null ? null : LocaleUtil.localeIndependentSafeNormalization(value));
    }

    public String getNormalizedName() {
        return (String) eGet(ScmPackage.eINSTANCE.getComponent_NormalizedName());
    }

    public IFolderHandle getRootFolder() {
        return (IFolderHandle) eGet(ScmPackage.eINSTANCE.getComponent_RootFolder());
    }

    public void setRootFolder(IFolderHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponent_RootFolder(), value);
    }

    public IBaselineHandle getInitialBaseline() {
        return (IBaselineHandle) eGet(ScmPackage.eINSTANCE.getComponent_InitialBaseline());
    }

    public void setInitialBaseline(IBaselineHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponent_InitialBaseline(), value);
    }

    public Map<String, Object> getCustomAttributes() {
        return CustomAttributes.of(this);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties() {
        Object value = eGet(ScmPackage.eINSTANCE.getComponent_Properties());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getComponent_Properties(), value);
        }
        return (Map<String, String>) value;
    }

    public void unSetCustomAttributes() {
        CustomAttributes.clear(this);
    }
}
