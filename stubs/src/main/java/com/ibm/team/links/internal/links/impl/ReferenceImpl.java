// Stand-in for the host platform: the implementation of link ends: the comment and extra
// information they carry.
package com.ibm.team.links.internal.links.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.repository.common.model.impl.HelperImpl;

public abstract class ReferenceImpl extends HelperImpl implements IReference {

    protected ReferenceImpl(EClass eClass) {
        super(eClass);
    }

    public String getComment() {
        return (String) eGet(LinksPackage.eINSTANCE.getReference_Comment());
    }

    public void setComment(String comment) {
        eSet(LinksPackage.eINSTANCE.getReference_Comment(), comment);
    }

    public String getExtraInfo() {
        return (String) eGet(LinksPackage.eINSTANCE.getReference_ExtraInfo());
    }

    public void setExtraInfo(String extraInfo) {
        eSet(LinksPackage.eINSTANCE.getReference_ExtraInfo(), extraInfo);
    }

    public boolean isItemReference() {
        return false;
    }

    public boolean isURIReference() {
        return false;
    }
}
