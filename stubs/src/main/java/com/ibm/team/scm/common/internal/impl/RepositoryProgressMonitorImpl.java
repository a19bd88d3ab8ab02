// Stand-in for the source-control API library: the implementation of
// a progress monitor kept as an item, so that a client can follow and cancel a long operation.
package com.ibm.team.scm.common.internal.impl;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.internal.RepositoryProgressMonitor;
import com.ibm.team.scm.common.internal.ScmPackage;

public class RepositoryProgressMonitorImpl extends SimpleItemImpl implements RepositoryProgressMonitor {

    public RepositoryProgressMonitorImpl() {
        this(ScmPackage.eINSTANCE.getRepositoryProgressMonitor());
    }

    protected RepositoryProgressMonitorImpl(EClass eClass) {
        super(eClass);
    }

    public boolean isCancelled() {
        return (Boolean) eGet(ScmPackage.eINSTANCE.getRepositoryProgressMonitor_Cancelled());
    }

    public void setCancelled(boolean value) {
        eSet(ScmPackage.eINSTANCE.getRepositoryProgressMonitor_Cancelled(), value);
    }

    public String getMessage() {
        return (String) eGet(ScmPackage.eINSTANCE.getRepositoryProgressMonitor_Message());
    }

    public void setMessage(String value) {
        eSet(ScmPackage.eINSTANCE.getRepositoryProgressMonitor_Message(), value);
    }

    public Timestamp getCreated() {
        return (Timestamp) eGet(ScmPackage.eINSTANCE.getRepositoryProgressMonitor_Created());
    }

    public void setCreated(Timestamp value) {
        eSet(ScmPackage.eINSTANCE.getRepositoryProgressMonitor_Created(), value);
    }

    public IProgressMonitor getWrappedMonitor() {
        return (IProgressMonitor) eGet(ScmPackage.eINSTANCE.getRepositoryProgressMonitor_WrappedMonitor());
    }

    public void setWrappedMonitor(IProgressMonitor value) {
        eSet(ScmPackage.eINSTANCE.getRepositoryProgressMonitor_WrappedMonitor(), value);
    }
}
