// Stand-in for the source-control API library: the plain implementation of EObjectWrapper; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.EObjectWrapper;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class EObjectWrapperImpl extends EObjectImpl implements EObjectWrapper {
    private Object target;

    @Override
    public Object getTarget() {
        return target;
    }

    @Override
    public void setTarget(Object value) {
        this.target = value;
    }
}
