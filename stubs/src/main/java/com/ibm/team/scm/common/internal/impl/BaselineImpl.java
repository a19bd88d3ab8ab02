// Stand-in for the source-control API library: the implementation of a baseline.
package com.ibm.team.scm.common.internal.impl;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class BaselineImpl extends AuditableImpl implements Baseline {

    public BaselineImpl() {
        this(ScmPackage.eINSTANCE.getBaseline());
    }

    protected BaselineImpl(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String) eGet(ScmPackage.eINSTANCE.getBaseline_Name());
    }

    public void setRealName(String value) {
        eSet(ScmPackage.eINSTANCE.getBaseline_Name(), value);
        eSet(ScmPackage.eINSTANCE.getBaseline_NormalizedName(), value == null ? null : LocaleUtil.localeIndependentSafeNormalization(value));
    }

    public String getNormalizedName() {
        return (String) eGet(ScmPackage.eINSTANCE.getBaseline_NormalizedName());
    }

    public String getComment() {
        return (String) eGet(ScmPackage.eINSTANCE.getBaseline_Comment());
    }

    public void setComment(String value) {
        eSet(ScmPackage.eINSTANCE.getBaseline_Comment(), value);
    }

    public IComponentHandle getComponent() {
        return (IComponentHandle) eGet(ScmPackage.eINSTANCE.getBaseline_Component());
    }

    public void setComponent(IComponentHandle value) {
        eSet(ScmPackage.eINSTANCE.getBaseline_Component(), value);
    }

    public IAuditableHandle getOwner() {
        return (IAuditableHandle) eGet(ScmPackage.eINSTANCE.getBaseline_Owner());
    }

    public void setOwner(IAuditableHandle value) {
        eSet(ScmPackage.eINSTANCE.getBaseline_Owner(), value);
    }

    public IContributorHandle getCreator() {
        return (IContributorHandle) eGet(ScmPackage.eINSTANCE.getBaseline_Creator());
    }

    public void setCreator(IContributorHandle value) {
        eSet(ScmPackage.eINSTANCE.getBaseline_Creator(), value);
    }

    public Timestamp getCreationDate() {
        return (Timestamp) eGet(ScmPackage.eINSTANCE.getBaseline_CreationDate());
    }

    public void setCreationDate(Timestamp value) {
        eSet(ScmPackage.eINSTANCE.getBaseline_CreationDate(), value);
    }

    public int getId() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getBaseline_Id());
    }

    public void setId(int value) {
        eSet(ScmPackage.eINSTANCE.getBaseline_Id(), value);
    }

    public ChangeHistoryHandle getHistory() {
        return (ChangeHistoryHandle) eGet(ScmPackage.eINSTANCE.getBaseline_History());
    }

    public void setHistory(ChangeHistoryHandle value) {
        eSet(ScmPackage.eINSTANCE.getBaseline_History(), value);
    }

    public String getHistoryGraphNode() {
        return (String) eGet(ScmPackage.eINSTANCE.getBaseline_HistoryGraphNode());
    }

    public void setHistoryGraphNode(String value) {
        eSet(ScmPackage.eINSTANCE.getBaseline_HistoryGraphNode(), value);
    }

    public Map<String, Object> getCustomAttributes() {
        return CustomAttributes.of(this);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties() {
        Object value = eGet(ScmPackage.eINSTANCE.getBaseline_Properties());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getBaseline_Properties(), value);
        }
        return (Map<String, String>) value;
    }

    public void unSetCustomAttributes() {
        CustomAttributes.clear(this);
    }
}
