// Stand-in for the source-control API library: the implementation of a workspace or stream.
package com.ibm.team.scm.common.internal.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.LocaleUtil;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;

public class WorkspaceImpl extends SimpleItemImpl implements Workspace {

    public WorkspaceImpl() {
        this(ScmPackage.eINSTANCE.getWorkspace());
    }

    protected WorkspaceImpl(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String) eGet(ScmPackage.eINSTANCE.getWorkspace_Name());
    }

    public void setRealName(String value) {
        eSet(ScmPackage.eINSTANCE.getWorkspace_Name(), value);
        eSet(ScmPackage.eINSTANCE.getWorkspace_NormalizedName(), value == null ? null : LocaleUtil.localeIndependentSafeNormalization(value));
    }

    public String getNormalizedName() {
        return (String) eGet(ScmPackage.eINSTANCE.getWorkspace_NormalizedName());
    }

    public String getDescription() {
        return (String) eGet(ScmPackage.eINSTANCE.getWorkspace_Description());
    }

    public void setDescription(String value) {
        eSet(ScmPackage.eINSTANCE.getWorkspace_Description(), value);
    }

    public boolean isStream() {
        return (Boolean) eGet(ScmPackage.eINSTANCE.getWorkspace_Stream());
    }

    public void setStream(boolean value) {
        eSet(ScmPackage.eINSTANCE.getWorkspace_Stream(), value);
    }

    public IAuditableHandle getOwner() {
        return (IAuditableHandle) eGet(ScmPackage.eINSTANCE.getWorkspace_Owner());
    }

    public void setOwner(IAuditableHandle value) {
        eSet(ScmPackage.eINSTANCE.getWorkspace_Owner(), value);
    }

    public long getTime() {
        return (Long) eGet(ScmPackage.eINSTANCE.getWorkspace_Time());
    }

    public void setTime(long value) {
        eSet(ScmPackage.eINSTANCE.getWorkspace_Time(), value);
    }

    @SuppressWarnings("unchecked")
    public List<IFlowEntry> getFlows() {
        return (List<IFlowEntry>) eGet(ScmPackage.eINSTANCE.getWorkspace_Flows());
    }

    public CurrentFlows getCurrentFlows() {
        return (CurrentFlows) eGet(ScmPackage.eINSTANCE.getWorkspace_CurrentFlows());
    }

    public void setCurrentFlows(CurrentFlows value) {
        eSet(ScmPackage.eINSTANCE.getWorkspace_CurrentFlows(), value);
    }

    @SuppressWarnings("unchecked")
    public List<ComponentFlow> getCurrentComponentFlows() {
        return (List<ComponentFlow>) eGet(ScmPackage.eINSTANCE.getWorkspace_CurrentComponentFlows());
    }

    public UUID getCustomContext() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getWorkspace_CustomContext());
    }

    public void setCustomContext(UUID value) {
        eSet(ScmPackage.eINSTANCE.getWorkspace_CustomContext(), value);
    }

    public int getReadPermissionMode() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getWorkspace_ReadPermissionMode());
    }

    public void setReadPermissionMode(int value) {
        eSet(ScmPackage.eINSTANCE.getWorkspace_ReadPermissionMode(), value);
    }

    public Map<String, Object> getCustomAttributes() {
        return CustomAttributes.of(this);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties() {
        Object value = eGet(ScmPackage.eINSTANCE.getWorkspace_Properties());
        if (value == null) {
            value = new LinkedHashMap<Object, Object>();
            eSet(ScmPackage.eINSTANCE.getWorkspace_Properties(), value);
        }
        return (Map<String, String>) value;
    }

    public IReadScope getReadScope() {
        return ReadScopeUtils.readScopeFor(getReadPermissionMode(), getCustomContext(), getOwner());
    }
}
