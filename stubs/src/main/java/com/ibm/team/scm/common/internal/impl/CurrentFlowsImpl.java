// Stand-in for the source-control API library: the implementation of the current and default accept and deliver flows.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.ScmPackage;

public class CurrentFlowsImpl extends HelperImpl implements CurrentFlows {

    public CurrentFlowsImpl() {
        this(ScmPackage.eINSTANCE.getCurrentFlows());
    }

    protected CurrentFlowsImpl(EClass eClass) {
        super(eClass);
    }

    public UUID getCurrentAcceptFlow() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getCurrentFlows_CurrentAcceptFlow());
    }

    public void setCurrentAcceptFlow(UUID value) {
        eSet(ScmPackage.eINSTANCE.getCurrentFlows_CurrentAcceptFlow(), value);
    }

    public boolean isSetCurrentAcceptFlow() {
        return eIsSet(ScmPackage.eINSTANCE.getCurrentFlows_CurrentAcceptFlow());
    }

    public void unsetCurrentAcceptFlow() {
        eUnset(ScmPackage.eINSTANCE.getCurrentFlows_CurrentAcceptFlow());
    }

    public UUID getCurrentDeliverFlow() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getCurrentFlows_CurrentDeliverFlow());
    }

    public void setCurrentDeliverFlow(UUID value) {
        eSet(ScmPackage.eINSTANCE.getCurrentFlows_CurrentDeliverFlow(), value);
    }

    public boolean isSetCurrentDeliverFlow() {
        return eIsSet(ScmPackage.eINSTANCE.getCurrentFlows_CurrentDeliverFlow());
    }

    public void unsetCurrentDeliverFlow() {
        eUnset(ScmPackage.eINSTANCE.getCurrentFlows_CurrentDeliverFlow());
    }

    public UUID getDefaultAcceptFlow() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getCurrentFlows_DefaultAcceptFlow());
    }

    public void setDefaultAcceptFlow(UUID value) {
        eSet(ScmPackage.eINSTANCE.getCurrentFlows_DefaultAcceptFlow(), value);
    }

    public boolean isSetDefaultAcceptFlow() {
        return eIsSet(ScmPackage.eINSTANCE.getCurrentFlows_DefaultAcceptFlow());
    }

    public void unsetDefaultAcceptFlow() {
        eUnset(ScmPackage.eINSTANCE.getCurrentFlows_DefaultAcceptFlow());
    }

    public UUID getDefaultDeliverFlow() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getCurrentFlows_DefaultDeliverFlow());
    }

    public void setDefaultDeliverFlow(UUID value) {
        eSet(ScmPackage.eINSTANCE.getCurrentFlows_DefaultDeliverFlow(), value);
    }

    public boolean isSetDefaultDeliverFlow() {
        return eIsSet(ScmPackage.eINSTANCE.getCurrentFlows_DefaultDeliverFlow());
    }

    public void unsetDefaultDeliverFlow() {
        eUnset(ScmPackage.eINSTANCE.getCurrentFlows_DefaultDeliverFlow());
    }
}
