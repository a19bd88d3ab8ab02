// Stand-in for the host platform: the implementation of link ends that reference a URI (kept as
// its string form).
package com.ibm.team.links.internal.links.impl;

import java.net.URI;

import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.internal.links.LinksPackage;

public class URIReferenceImpl extends ReferenceImpl implements IURIReference {

    public URIReferenceImpl() {
        super(LinksPackage.eINSTANCE.getURIReference());
    }

    public URI getURI() {
        String uri = (String) eGet(LinksPackage.eINSTANCE.getURIReference_Uri());
        return uri == null ? null : URI.create(uri);
    }

    public void setURI(URI uri) {
        eSet(LinksPackage.eINSTANCE.getURIReference_Uri(), uri == null ? null : uri.toString());
    }

    public String getContentType() {
        return (String) eGet(LinksPackage.eINSTANCE.getURIReference_ContentType());
    }

    public void setContentType(String contentType) {
        eSet(LinksPackage.eINSTANCE.getURIReference_ContentType(), contentType);
    }

    @Override
    public boolean isURIReference() {
        return true;
    }

    public Object resolve() {
        return getURI();
    }

    public URI createURI() {
        return getURI();
    }
}
