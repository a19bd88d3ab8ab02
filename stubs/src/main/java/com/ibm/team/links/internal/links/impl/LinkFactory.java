// Stand-in for the host platform: creates links (new, unsaved auditable link items). The link
// holds copies of the references, so one reference may be used for several links.
package com.ibm.team.links.internal.links.impl;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.LinksPackage;

public class LinkFactory implements ILinkFactory {

    public ILink createLink(String linkTypeId, IReference source, IReference target) {
        AuditableLink link = (AuditableLink) LinksPackage.eINSTANCE.getAuditableLinkType().createItem();
        link.setLinkTypeId(linkTypeId);
        link.setSourceRef((IReference) EcoreUtil.copy((EObject) source));
        link.setTargetRef((IReference) EcoreUtil.copy((EObject) target));
        return link;
    }
}
