// Stand-in for the source-control API library: the implementation of the repository of a remote flow target.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.ScmPackage;

public class RemoteDescriptorImpl extends HelperImpl implements RemoteDescriptor {

    public RemoteDescriptorImpl() {
        this(ScmPackage.eINSTANCE.getRemoteDescriptor());
    }

    protected RemoteDescriptorImpl(EClass eClass) {
        super(eClass);
    }

    public UUID getRepoRoot() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getRemoteDescriptor_RepoRoot());
    }

    public void setRepoRoot(UUID value) {
        eSet(ScmPackage.eINSTANCE.getRemoteDescriptor_RepoRoot(), value);
    }

    public String getRepoURI() {
        return (String) eGet(ScmPackage.eINSTANCE.getRemoteDescriptor_RepoURI());
    }

    public void setRepoURI(String value) {
        eSet(ScmPackage.eINSTANCE.getRemoteDescriptor_RepoURI(), value);
    }
}
