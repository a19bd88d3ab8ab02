// Stand-in for the host platform: a link: an item that joins a source reference to a target
// reference, of a given link type.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItem;

public interface ILink extends IItem, ILinkHandle {

    String getLinkTypeId();

    IReference getSourceRef();

    IReference getTargetRef();
}
