// Stand-in for the host platform: the implementation of managed items.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.ManagedItem;

public class ManagedItemImpl extends ItemImpl implements ManagedItem {

    protected ManagedItemImpl(EClass eClass) {
        super(eClass);
    }
}
