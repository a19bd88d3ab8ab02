// Stand-in for the source-control API library: the implementation of handles to folder modification records.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntryHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class FolderLastModifiedInWorkspaceEntryHandleImpl extends SimpleItemHandleImpl implements FolderLastModifiedInWorkspaceEntryHandle {

    public FolderLastModifiedInWorkspaceEntryHandleImpl() {
        this(ScmPackage.eINSTANCE.getFolderLastModifiedInWorkspaceEntryHandle());
    }

    protected FolderLastModifiedInWorkspaceEntryHandleImpl(EClass eClass) {
        super(eClass);
    }
}
