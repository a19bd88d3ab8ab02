// Stand-in for the host platform: the implementation of handles to managed items.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.ManagedItemHandle;

public class ManagedItemHandleImpl extends ItemHandleImpl implements ManagedItemHandle {

    protected ManagedItemHandleImpl(EClass eClass) {
        super(eClass);
    }
}
