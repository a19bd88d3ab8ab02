// Stand-in for the host platform: the implementation of handles to simple items.
package com.ibm.team.repository.common.model.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.SimpleItemHandle;

public class SimpleItemHandleImpl extends AuditableHandleImpl implements SimpleItemHandle {

    protected SimpleItemHandleImpl(EClass eClass) {
        super(eClass);
    }
}
