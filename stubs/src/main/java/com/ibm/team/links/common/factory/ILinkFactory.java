// Stand-in for the host platform: creates links.
package com.ibm.team.links.common.factory;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.internal.links.impl.LinkFactory;

public interface ILinkFactory {

    ILinkFactory INSTANCE = new LinkFactory();

    /** A new, unsaved link between (copies of) the two references. */
    ILink createLink(String linkTypeId, IReference source, IReference target);
}
