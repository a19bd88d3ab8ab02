// Stand-in for the host platform: creates link ends.
package com.ibm.team.links.internal.links.impl;

import java.net.URI;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IItemHandle;

public class ReferenceFactory implements IReferenceFactory {

    public IReference createReferenceToItem(IItemHandle item) {
        return createReferenceToItem(item, null, null);
    }

    public IReference createReferenceToItem(IItemHandle item, String comment, String extraInfo) {
        ItemReferenceImpl reference = new ItemReferenceImpl();
        reference.setReferencedItem(item.getItemType().createItemHandle(item.getItemId(), null));
        reference.setComment(comment);
        reference.setExtraInfo(extraInfo);
        return reference;
    }

    public IReference createReferenceFromURI(URI uri, String comment, String extraInfo, String contentType) {
        URIReferenceImpl reference = new URIReferenceImpl();
        reference.setURI(uri);
        reference.setComment(comment);
        reference.setExtraInfo(extraInfo);
        reference.setContentType(contentType);
        return reference;
    }
}
