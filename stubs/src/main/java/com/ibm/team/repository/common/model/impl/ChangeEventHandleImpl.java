// Stand-in for the host platform: the implementation of 
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.ChangeEventHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;

public class ChangeEventHandleImpl extends UnmanagedItemHandleImpl implements ChangeEventHandle {

    public ChangeEventHandleImpl() {
        this(RepositoryPackage.eINSTANCE.getChangeEventHandle());
    }

    protected ChangeEventHandleImpl(EClass eClass) {
        super(eClass);
    }
}
