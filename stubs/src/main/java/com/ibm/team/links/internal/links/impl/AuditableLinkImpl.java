// Stand-in for the host platform: the implementation of auditable links. The references are held
// inside the link.
package com.ibm.team.links.internal.links.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

public class AuditableLinkImpl extends AuditableImpl implements AuditableLink {

    public AuditableLinkImpl() {
        this(LinksPackage.eINSTANCE.getAuditableLink());
    }

    protected AuditableLinkImpl(EClass eClass) {
        super(eClass);
    }

    public String getLinkTypeId() {
        return (String) eGet(LinksPackage.eINSTANCE.getAuditableLink_LinkTypeId());
    }

    public void setLinkTypeId(String linkTypeId) {
        eSet(LinksPackage.eINSTANCE.getAuditableLink_LinkTypeId(), linkTypeId);
    }

    public IReference getSourceRef() {
        return (IReference) eGet(LinksPackage.eINSTANCE.getAuditableLink_SourceRef());
    }

    public void setSourceRef(IReference sourceRef) {
        eSet(LinksPackage.eINSTANCE.getAuditableLink_SourceRef(), sourceRef);
    }

    public IReference getTargetRef() {
        return (IReference) eGet(LinksPackage.eINSTANCE.getAuditableLink_TargetRef());
    }

    public void setTargetRef(IReference targetRef) {
        eSet(LinksPackage.eINSTANCE.getAuditableLink_TargetRef(), targetRef);
    }
}
