// Stand-in for the source-control API library: the implementation of a past basis of a component in a workspace.
package com.ibm.team.scm.common.internal.impl;

import java.sql.Timestamp;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.ScmPackage;

public class HistoricBasisImpl extends SimpleItemImpl implements HistoricBasis {

    public HistoricBasisImpl() {
        this(ScmPackage.eINSTANCE.getHistoricBasis());
    }

    protected HistoricBasisImpl(EClass eClass) {
        super(eClass);
    }

    public IWorkspaceHandle getWorkspace() {
        return (IWorkspaceHandle) eGet(ScmPackage.eINSTANCE.getHistoricBasis_Workspace());
    }

    public void setWorkspace(IWorkspaceHandle value) {
        eSet(ScmPackage.eINSTANCE.getHistoricBasis_Workspace(), value);
    }

    public IComponentHandle getComponent() {
        return (IComponentHandle) eGet(ScmPackage.eINSTANCE.getHistoricBasis_Component());
    }

    public void setComponent(IComponentHandle value) {
        eSet(ScmPackage.eINSTANCE.getHistoricBasis_Component(), value);
    }

    public IBaselineHandle getBasis() {
        return (IBaselineHandle) eGet(ScmPackage.eINSTANCE.getHistoricBasis_Basis());
    }

    public void setBasis(IBaselineHandle value) {
        eSet(ScmPackage.eINSTANCE.getHistoricBasis_Basis(), value);
    }

    public IContributorHandle getDeliveredBy() {
        return (IContributorHandle) eGet(ScmPackage.eINSTANCE.getHistoricBasis_DeliveredBy());
    }

    public void setDeliveredBy(IContributorHandle value) {
        eSet(ScmPackage.eINSTANCE.getHistoricBasis_DeliveredBy(), value);
    }

    public Timestamp getDeliveryDate() {
        return (Timestamp) eGet(ScmPackage.eINSTANCE.getHistoricBasis_DeliveryDate());
    }

    public void setDeliveryDate(Timestamp value) {
        eSet(ScmPackage.eINSTANCE.getHistoricBasis_DeliveryDate(), value);
    }

    public long getIndex() {
        return (Long) eGet(ScmPackage.eINSTANCE.getHistoricBasis_Index());
    }

    public void setIndex(long value) {
        eSet(ScmPackage.eINSTANCE.getHistoricBasis_Index(), value);
    }

    public boolean isReplace() {
        return (Boolean) eGet(ScmPackage.eINSTANCE.getHistoricBasis_Replace());
    }

    public void setReplace(boolean value) {
        eSet(ScmPackage.eINSTANCE.getHistoricBasis_Replace(), value);
    }

    public boolean isLatestRemoved() {
        return (Boolean) eGet(ScmPackage.eINSTANCE.getHistoricBasis_LatestRemoved());
    }

    public void setLatestRemoved(boolean value) {
        eSet(ScmPackage.eINSTANCE.getHistoricBasis_LatestRemoved(), value);
    }
}
