// Stand-in for the source-control API library: the implementation of the current flows of one component in a workspace.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ComponentFlowImpl extends HelperImpl implements ComponentFlow {

    public ComponentFlowImpl() {
        this(ScmPackage.eINSTANCE.getComponentFlow());
    }

    protected ComponentFlowImpl(EClass eClass) {
        super(eClass);
    }

    public IComponentHandle getComponent() {
        return (IComponentHandle) eGet(ScmPackage.eINSTANCE.getComponentFlow_Component());
    }

    public void setComponent(IComponentHandle value) {
        eSet(ScmPackage.eINSTANCE.getComponentFlow_Component(), value);
    }

    public CurrentFlows getCurrentFlows() {
        return (CurrentFlows) eGet(ScmPackage.eINSTANCE.getComponentFlow_CurrentFlows());
    }

    public void setCurrentFlows(CurrentFlows value) {
        eSet(ScmPackage.eINSTANCE.getComponentFlow_CurrentFlows(), value);
    }
}
