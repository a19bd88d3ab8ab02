// Stand-in for the host platform: the model package of links: auditable link items and the
// references (helpers) at their ends. A plain dynamic EMF package (see ModelPackage).
package com.ibm.team.links.internal.links;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

import com.ibm.team.links.internal.links.impl.AuditableLinkHandleImpl;
import com.ibm.team.links.internal.links.impl.AuditableLinkImpl;
import com.ibm.team.links.internal.links.impl.ItemReferenceImpl;
import com.ibm.team.links.internal.links.impl.URIReferenceImpl;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.ModelPackage;

public class LinksPackage extends ModelPackage {

    public static final String eNS_URI = "com.ibm.team.links"; //$NON-NLS-1$

    public static final LinksPackage eINSTANCE = new LinksPackage();

    private final EClass auditableLinkHandle;
    private final EClass auditableLink;
    private final EClass reference;
    private final EClass itemReference;
    private final EClass uriReference;

    private final EAttribute auditableLink_LinkTypeId;
    private final EReference auditableLink_SourceRef;
    private final EReference auditableLink_TargetRef;
    private final EAttribute reference_Comment;
    private final EAttribute reference_ExtraInfo;
    private final EReference itemReference_ReferencedItem;
    private final EAttribute uriReference_Uri;
    private final EAttribute uriReference_ContentType;

    private final ItemType auditableLinkType;

    private LinksPackage() {
        super("links", eNS_URI); //$NON-NLS-1$
        RepositoryPackage repo = RepositoryPackage.eINSTANCE;
        EcorePackage ecore = EcorePackage.eINSTANCE;

        auditableLinkHandle = newClass("AuditableLinkHandle", AuditableLinkHandleImpl::new, repo.getAuditableHandle()); //$NON-NLS-1$
        auditableLink = newClass("AuditableLink", AuditableLinkImpl::new, repo.getAuditable(), auditableLinkHandle); //$NON-NLS-1$
        reference = newClass("Reference", null, repo.getHelper()); //$NON-NLS-1$
        itemReference = newClass("ItemReference", ItemReferenceImpl::new, reference); //$NON-NLS-1$
        uriReference = newClass("URIReference", URIReferenceImpl::new, reference); //$NON-NLS-1$

        auditableLink_LinkTypeId = newAttribute(auditableLink, "linkTypeId", ecore.getEString()); //$NON-NLS-1$
        auditableLink_SourceRef = newReference(auditableLink, "sourceRef", reference, true, false); //$NON-NLS-1$
        auditableLink_TargetRef = newReference(auditableLink, "targetRef", reference, true, false); //$NON-NLS-1$
        reference_Comment = newAttribute(reference, "comment", ecore.getEString()); //$NON-NLS-1$
        reference_ExtraInfo = newAttribute(reference, "extraInfo", ecore.getEString()); //$NON-NLS-1$
        itemReference_ReferencedItem = newReference(itemReference, "referencedItem", repo.getItemHandle(), false, false); //$NON-NLS-1$
        uriReference_Uri = newAttribute(uriReference, "uri", ecore.getEString()); //$NON-NLS-1$
        uriReference_ContentType = newAttribute(uriReference, "contentType", ecore.getEString()); //$NON-NLS-1$

        auditableLinkType = newItemType(auditableLink, auditableLinkHandle);
    }

    public EClass getAuditableLinkHandle() {
        return auditableLinkHandle;
    }

    public EClass getAuditableLink() {
        return auditableLink;
    }

    public EClass getReference() {
        return reference;
    }

    public EClass getItemReference() {
        return itemReference;
    }

    public EClass getURIReference() {
        return uriReference;
    }

    public EAttribute getAuditableLink_LinkTypeId() {
        return auditableLink_LinkTypeId;
    }

    public EReference getAuditableLink_SourceRef() {
        return auditableLink_SourceRef;
    }

    public EReference getAuditableLink_TargetRef() {
        return auditableLink_TargetRef;
    }

    public EAttribute getReference_Comment() {
        return reference_Comment;
    }

    public EAttribute getReference_ExtraInfo() {
        return reference_ExtraInfo;
    }

    public EReference getItemReference_ReferencedItem() {
        return itemReference_ReferencedItem;
    }

    public EAttribute getURIReference_Uri() {
        return uriReference_Uri;
    }

    public EAttribute getURIReference_ContentType() {
        return uriReference_ContentType;
    }

    public ItemType getAuditableLinkType() {
        return auditableLinkType;
    }
}
