// Stand-in for the source-control API library: the implementation of
// the record of when a folder last changed in a workspace.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntry;
import com.ibm.team.scm.common.internal.ScmPackage;

public class FolderLastModifiedInWorkspaceEntryImpl extends SimpleItemImpl implements FolderLastModifiedInWorkspaceEntry {

    public FolderLastModifiedInWorkspaceEntryImpl() {
        this(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry());
    }

    protected FolderLastModifiedInWorkspaceEntryImpl(EClass eClass) {
        super(eClass);
    }

    public IWorkspaceHandle getWorkspace() {
        return (IWorkspaceHandle) eGet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_Workspace());
    }

    public void setWorkspace(IWorkspaceHandle value) {
        eSet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_Workspace(), value);
    }

    public IComponentHandle getComponent() {
        return (IComponentHandle) eGet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_Component());
    }

    public void setComponent(IComponentHandle value) {
        eSet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_Component(), value);
    }

    public IFolderHandle getFolder() {
        return (IFolderHandle) eGet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_Folder());
    }

    public void setFolder(IFolderHandle value) {
        eSet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_Folder(), value);
    }

    public UUID getHistoricBasisId() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_HistoricBasisId());
    }

    public void setHistoricBasisId(UUID value) {
        eSet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_HistoricBasisId(), value);
    }

    public long getHistoricBasisIndex() {
        return (Long) eGet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_HistoricBasisIndex());
    }

    public void setHistoricBasisIndex(long value) {
        eSet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_HistoricBasisIndex(), value);
    }

    public long getLastComparedHistoricBasisIndex() {
        return (Long) eGet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_LastComparedHistoricBasisIndex());
    }

    public void setLastComparedHistoricBasisIndex(long value) {
        eSet(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntry_LastComparedHistoricBasisIndex(), value);
    }
}
