// Stand-in for the host platform: one end of a link: a reference to an item or to a URI, with an
// optional comment.
package com.ibm.team.links.common;

public interface IReference {

    boolean isItemReference();

    boolean isURIReference();

    String getComment();

    /** What the reference points at: the item handle, or the java.net.URI. */
    Object resolve();

    /** The URI of a URI reference; null for an item reference, whose URI this stand-in can't form. */
    java.net.URI createURI();
}
