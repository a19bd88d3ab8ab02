// Stand-in for the source-control API library: the implementation of handles to custom attributes.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.CustomAttributeHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class CustomAttributeHandleImpl extends SimpleItemHandleImpl implements CustomAttributeHandle {

    public CustomAttributeHandleImpl() {
        this(ScmPackage.eINSTANCE.getCustomAttributeHandle());
    }

    protected CustomAttributeHandleImpl(EClass eClass) {
        super(eClass);
    }
}
