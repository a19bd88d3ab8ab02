// Stand-in for the host platform: the implementation of unmanaged items.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.UnmanagedItem;

public class UnmanagedItemImpl extends ItemImpl implements UnmanagedItem {

    protected UnmanagedItemImpl(EClass eClass) {
        super(eClass);
    }
}
