// Stand-in for the source-control API library: the implementation of handles to a folder.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.scm.common.internal.FolderHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class FolderHandleImpl extends VersionableHandleImpl implements FolderHandle {

    public FolderHandleImpl() {
        this(ScmPackage.eINSTANCE.getFolderHandle());
    }

    protected FolderHandleImpl(EClass eClass) {
        super(eClass);
    }
}
