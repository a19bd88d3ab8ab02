// Stand-in for the source-control API library: the implementation of the content of a file state (hash and size).
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.VersionedContent;

public class VersionedContentImpl extends HelperImpl implements VersionedContent {

    public VersionedContentImpl() {
        this(ScmPackage.eINSTANCE.getVersionedContent());
    }

    protected VersionedContentImpl(EClass eClass) {
        super(eClass);
    }

    public ContentHash getHash() {
        return (ContentHash) eGet(ScmPackage.eINSTANCE.getVersionedContent_Hash());
    }

    public void setHash(ContentHash value) {
        eSet(ScmPackage.eINSTANCE.getVersionedContent_Hash(), value);
    }

    public long getSize() {
        return (Long) eGet(ScmPackage.eINSTANCE.getVersionedContent_Size());
    }

    public void setSize(long value) {
        eSet(ScmPackage.eINSTANCE.getVersionedContent_Size(), value);
    }

    public ContentHash getPredecessorHintHash() {
        return (ContentHash) eGet(ScmPackage.eINSTANCE.getVersionedContent_PredecessorHintHash());
    }

    public void setPredecessorHintHash(ContentHash value) {
        eSet(ScmPackage.eINSTANCE.getVersionedContent_PredecessorHintHash(), value);
    }

    public IVersionableHandle getOriginalContainingState() {
        return (IVersionableHandle) eGet(ScmPackage.eINSTANCE.getVersionedContent_OriginalContainingState());
    }

    public void setOriginalContainingState(IVersionableHandle value) {
        eSet(ScmPackage.eINSTANCE.getVersionedContent_OriginalContainingState(), value);
    }

    public boolean isSetOriginalContainingState() {
        return eIsSet(ScmPackage.eINSTANCE.getVersionedContent_OriginalContainingState());
    }

    public void unsetOriginalContainingState() {
        eUnset(ScmPackage.eINSTANCE.getVersionedContent_OriginalContainingState());
    }
}
