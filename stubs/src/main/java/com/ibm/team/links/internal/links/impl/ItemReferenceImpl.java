// Stand-in for the host platform: the implementation of link ends that reference an item.
package com.ibm.team.links.internal.links.impl;

import java.net.URI;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.repository.common.IItemHandle;

public class ItemReferenceImpl extends ReferenceImpl implements IItemReference {

    public ItemReferenceImpl() {
        super(LinksPackage.eINSTANCE.getItemReference());
    }

    public IItemHandle getReferencedItem() {
        return (IItemHandle) eGet(LinksPackage.eINSTANCE.getItemReference_ReferencedItem());
    }

    public void setReferencedItem(IItemHandle item) {
        eSet(LinksPackage.eINSTANCE.getItemReference_ReferencedItem(), item);
    }

    @Override
    public boolean isItemReference() {
        return true;
    }

    public Object resolve() {
        return getReferencedItem();
    }

    /** The URI of an item depends on the public URL of the repository, which is not known here. */
    public URI createURI() {
        return null;
    }
}
