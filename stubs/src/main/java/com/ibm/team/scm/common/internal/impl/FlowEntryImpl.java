// Stand-in for the source-control API library: the implementation of a flow target of a workspace.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.ScmPackage;

public class FlowEntryImpl extends HelperImpl implements FlowEntry {

    public FlowEntryImpl() {
        this(ScmPackage.eINSTANCE.getFlowEntry());
    }

    protected FlowEntryImpl(EClass eClass) {
        super(eClass);
    }

    public IWorkspaceHandle getTargetWorkspace() {
        return (IWorkspaceHandle) eGet(ScmPackage.eINSTANCE.getFlowEntry_TargetWorkspace());
    }

    public void setTargetWorkspace(IWorkspaceHandle value) {
        eSet(ScmPackage.eINSTANCE.getFlowEntry_TargetWorkspace(), value);
    }

    public int getFlags() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getFlowEntry_Flags());
    }

    public void setFlags(int value) {
        eSet(ScmPackage.eINSTANCE.getFlowEntry_Flags(), value);
    }

    public RemoteDescriptor getRemoteDescriptor() {
        return (RemoteDescriptor) eGet(ScmPackage.eINSTANCE.getFlowEntry_RemoteDescriptor());
    }

    public void setRemoteDescriptor(RemoteDescriptor value) {
        eSet(ScmPackage.eINSTANCE.getFlowEntry_RemoteDescriptor(), value);
    }

    public boolean isSetRemoteDescriptor() {
        return eIsSet(ScmPackage.eINSTANCE.getFlowEntry_RemoteDescriptor());
    }

    public void unsetRemoteDescriptor() {
        eUnset(ScmPackage.eINSTANCE.getFlowEntry_RemoteDescriptor());
    }

    public IFlowNodeHandle getFlowNode() {
        return getTargetWorkspace();
    }

    public String getRemoteRepositoryURI() {
        return getRemoteDescriptor() == null ? null : getRemoteDescriptor().getRepoURI();
    }
}
