// Stand-in for the source-control API library: the implementation of the entry of one component in a workspace.
package com.ibm.team.scm.common.internal.impl;

import java.sql.Timestamp;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ComponentEntryImpl extends SimpleItemImpl implements ComponentEntry {

    public ComponentEntryImpl() {
        this(ScmPackage.eINSTANCE.getComponentEntry());
    }

    protected ComponentEntryImpl(EClass eClass) {
        super(eClass);
    }

    public IWorkspaceHandle getWorkspace() {
        return (IWorkspaceHandle) eGet(ScmPackage.eINSTANCE.getComponentEntry_Workspace());
    }

    public void setWorkspace(IWorkspaceHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_Workspace(), value);
    }

    public IComponentHandle getComponent() {
        return (IComponentHandle) eGet(ScmPackage.eINSTANCE.getComponentEntry_Component());
    }

    public void setComponent(IComponentHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_Component(), value);
    }

    public ChangeHistoryHandle getChangehistory() {
        return (ChangeHistoryHandle) eGet(ScmPackage.eINSTANCE.getComponentEntry_Changehistory());
    }

    public void setChangehistory(ChangeHistoryHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_Changehistory(), value);
    }

    public IBaselineHandle getBasis() {
        return (IBaselineHandle) eGet(ScmPackage.eINSTANCE.getComponentEntry_Basis());
    }

    public void setBasis(IBaselineHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_Basis(), value);
    }

    public String getHistoryGraphNode() {
        return (String) eGet(ScmPackage.eINSTANCE.getComponentEntry_HistoryGraphNode());
    }

    public void setHistoryGraphNode(String value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_HistoryGraphNode(), value);
    }

    @SuppressWarnings("unchecked")
    public List<Conflict> getConflicts() {
        return (List<Conflict>) eGet(ScmPackage.eINSTANCE.getComponentEntry_Conflicts());
    }

    public IChangeSetHandle getCurrentChangeSet() {
        return (IChangeSetHandle) eGet(ScmPackage.eINSTANCE.getComponentEntry_CurrentChangeSet());
    }

    public void setCurrentChangeSet(IChangeSetHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_CurrentChangeSet(), value);
    }

    public boolean isSetCurrentChangeSet() {
        return eIsSet(ScmPackage.eINSTANCE.getComponentEntry_CurrentChangeSet());
    }

    public void unsetCurrentChangeSet() {
        eUnset(ScmPackage.eINSTANCE.getComponentEntry_CurrentChangeSet());
    }

    public long getAcceptQueueSize() {
        return (Long) eGet(ScmPackage.eINSTANCE.getComponentEntry_AcceptQueueSize());
    }

    public void setAcceptQueueSize(long value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_AcceptQueueSize(), value);
    }

    public long getAcceptQueueState() {
        return (Long) eGet(ScmPackage.eINSTANCE.getComponentEntry_AcceptQueueState());
    }

    public void setAcceptQueueState(long value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_AcceptQueueState(), value);
    }

    public long getChangeHistoryState() {
        return (Long) eGet(ScmPackage.eINSTANCE.getComponentEntry_ChangeHistoryState());
    }

    public void setChangeHistoryState(long value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_ChangeHistoryState(), value);
    }

    public long getConfigurationState() {
        return (Long) eGet(ScmPackage.eINSTANCE.getComponentEntry_ConfigurationState());
    }

    public void setConfigurationState(long value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_ConfigurationState(), value);
    }

    public long getCurrentPatchState() {
        return (Long) eGet(ScmPackage.eINSTANCE.getComponentEntry_CurrentPatchState());
    }

    public void setCurrentPatchState(long value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_CurrentPatchState(), value);
    }

    public long getLockState() {
        return (Long) eGet(ScmPackage.eINSTANCE.getComponentEntry_LockState());
    }

    public void setLockState(long value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_LockState(), value);
    }

    public IContributorHandle getDeliveredBy() {
        return (IContributorHandle) eGet(ScmPackage.eINSTANCE.getComponentEntry_DeliveredBy());
    }

    public void setDeliveredBy(IContributorHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_DeliveredBy(), value);
    }

    public Timestamp getDeliveryDate() {
        return (Timestamp) eGet(ScmPackage.eINSTANCE.getComponentEntry_DeliveryDate());
    }

    public void setDeliveryDate(Timestamp value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_DeliveryDate(), value);
    }

    public long getHistoricEntryIndex() {
        return (Long) eGet(ScmPackage.eINSTANCE.getComponentEntry_HistoricEntryIndex());
    }

    public void setHistoricEntryIndex(long value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_HistoricEntryIndex(), value);
    }

    public long getIndex() {
        return (Long) eGet(ScmPackage.eINSTANCE.getComponentEntry_Index());
    }

    public void setIndex(long value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_Index(), value);
    }

    public int getLastOperation() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getComponentEntry_LastOperation());
    }

    public void setLastOperation(int value) {
        eSet(ScmPackage.eINSTANCE.getComponentEntry_LastOperation(), value);
    }
}
