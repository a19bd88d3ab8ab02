// Stand-in for the host platform: the implementation of handles to project areas.
package com.ibm.team.process.internal.common.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;

public class ProjectAreaHandleImpl extends ProcessAreaHandleImpl implements IProjectAreaHandle {

    public ProjectAreaHandleImpl() {
        this(ProcessPackage.eINSTANCE.getProjectAreaHandle());
    }

    protected ProjectAreaHandleImpl(EClass eClass) {
        super(eClass);
    }
}
