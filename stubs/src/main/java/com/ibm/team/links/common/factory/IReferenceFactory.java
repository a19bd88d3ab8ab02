// Stand-in for the host platform: creates link ends.
package com.ibm.team.links.common.factory;

import java.net.URI;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.internal.links.impl.ReferenceFactory;
import com.ibm.team.repository.common.IItemHandle;

public interface IReferenceFactory {

    IReferenceFactory INSTANCE = new ReferenceFactory();

    IReference createReferenceToItem(IItemHandle item);

    IReference createReferenceToItem(IItemHandle item, String comment, String extraInfo);

    IReference createReferenceFromURI(URI uri, String comment, String extraInfo, String contentType);
}
