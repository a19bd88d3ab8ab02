// Stand-in for the source-control API library: the implementation of a folder.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.ScmPackage;

public class FolderImpl extends VersionableImpl implements Folder {

    public FolderImpl() {
        this(ScmPackage.eINSTANCE.getFolder());
    }

    protected FolderImpl(EClass eClass) {
        super(eClass);
    }
}
