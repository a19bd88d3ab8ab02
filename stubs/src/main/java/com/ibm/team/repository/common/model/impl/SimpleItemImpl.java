// Stand-in for the host platform: the implementation of simple items.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.SimpleItem;

public class SimpleItemImpl extends AuditableImpl implements SimpleItem {

    protected SimpleItemImpl(EClass eClass) {
        super(eClass);
    }
}
