// Stand-in for the source-control API library: the implementation of handles to configurations.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ConfigurationHandleImpl extends SimpleItemHandleImpl implements ConfigurationHandle {

    public ConfigurationHandleImpl() {
        this(ScmPackage.eINSTANCE.getConfigurationHandle());
    }

    protected ConfigurationHandleImpl(EClass eClass) {
        super(eClass);
    }
}
