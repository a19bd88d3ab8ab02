// Stand-in for the host platform: the implementation of handles to auditable links.
package com.ibm.team.links.internal.links.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.links.internal.links.AuditableLinkHandle;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;

public class AuditableLinkHandleImpl extends AuditableHandleImpl implements AuditableLinkHandle {

    public AuditableLinkHandleImpl() {
        this(LinksPackage.eINSTANCE.getAuditableLinkHandle());
    }

    protected AuditableLinkHandleImpl(EClass eClass) {
        super(eClass);
    }
}
