// Stand-in for the source-control API library: the implementation of a snapshot (a set of baselines).
package com.ibm.team.scm.common.internal.impl;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ScmPackage;

public class BaselineSetImpl extends SimpleItemImpl implements BaselineSet {

    public BaselineSetImpl() {
        this(ScmPackage.eINSTANCE.getBaselineSet());
    }

    protected BaselineSetImpl(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String) eGet(ScmPackage.eINSTANCE.getBaselineSet_Name());
    }

    public void setRealName(String value) {
        eSet(ScmPackage.eINSTANCE.getBaselineSet_Name(), value);
        eSet(ScmPackage.eINSTANCE.getBaselineSet_NormalizedName(), value == null ? null : LocaleUtil.localeIndependentSafeNormalization(value));
    }

    public String getNormalizedName() {
        return (String) eGet(ScmPackage.eINSTANCE.getBaselineSet_NormalizedName());
    }

    public String getComment() {
        return (String) eGet(ScmPackage.eINSTANCE.getBaselineSet_Comment());
    }

    public void setComment(String value) {
        eSet(ScmPackage.eINSTANCE.getBaselineSet_Comment(), value);
    }

    public IWorkspaceHandle getOwner() {
        return (IWorkspaceHandle) eGet(ScmPackage.eINSTANCE.getBaselineSet_Owner());
    }

    public void setOwner(IWorkspaceHandle value) {
        eSet(ScmPackage.eINSTANCE.getBaselineSet_Owner(), value);
    }

    public IContributorHandle getCreator() {
        return (IContributorHandle) eGet(ScmPackage.eINSTANCE.getBaselineSet_Creator());
    }

    public void setCreator(IContributorHandle value) {
        eSet(ScmPackage.eINSTANCE.getBaselineSet_Creator(), value);
    }

    public Timestamp getCreationDate() {
        return (Timestamp) eGet(ScmPackage.eINSTANCE.getBaselineSet_CreationDate());
    }

    public void setCreationDate(Timestamp value) {
        eSet(ScmPackage.eINSTANCE.getBaselineSet_CreationDate(), value);
    }

    @SuppressWarnings("unchecked")
    public List<IBaselineHandle> getBaselines() {
        return (List<IBaselineHandle>) eGet(ScmPackage.eINSTANCE.getBaselineSet_Baselines());
    }

    public Map<String, Object> getCustomAttributes() {
        return CustomAttributes.of(this);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties() {
        Object value = eGet(ScmPackage.eINSTANCE.getBaselineSet_Properties());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getBaselineSet_Properties(), value);
        }
        return (Map<String, String>) value;
    }
}
