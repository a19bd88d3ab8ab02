// Stand-in for the source-control API library: the implementation of
// the link of a change set that moved items across components.
package com.ibm.team.scm.common.internal.impl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.ScmPackage;

public class CrossComponentLinkImpl extends HelperImpl implements CrossComponentLink {

    public CrossComponentLinkImpl() {
        this(ScmPackage.eINSTANCE.getCrossComponentLink());
    }

    protected CrossComponentLinkImpl(EClass eClass) {
        super(eClass);
    }

    public ChangeHistoryHandle getEra() {
        return (ChangeHistoryHandle) eGet(ScmPackage.eINSTANCE.getCrossComponentLink_Era());
    }

    public void setEra(ChangeHistoryHandle value) {
        eSet(ScmPackage.eINSTANCE.getCrossComponentLink_Era(), value);
    }

    public String getHistoryGraphNode() {
        return (String) eGet(ScmPackage.eINSTANCE.getCrossComponentLink_HistoryGraphNode());
    }

    public void setHistoryGraphNode(String value) {
        eSet(ScmPackage.eINSTANCE.getCrossComponentLink_HistoryGraphNode(), value);
    }

    @SuppressWarnings("unchecked")
    public List<IVersionableHandle> getItemsMoved() {
        return (List<IVersionableHandle>) eGet(ScmPackage.eINSTANCE.getCrossComponentLink_ItemsMoved());
    }
}
