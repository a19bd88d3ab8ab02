// Stand-in for the host platform: the implementation of handles to unmanaged items.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.UnmanagedItemHandle;

public class UnmanagedItemHandleImpl extends ItemHandleImpl implements UnmanagedItemHandle {

    protected UnmanagedItemHandleImpl(EClass eClass) {
        super(eClass);
    }
}
