// Stand-in for the host platform: a link end that references a URI, with the extra information
// and content type given for it.
package com.ibm.team.links.common;

import java.net.URI;

public interface IURIReference extends IReference {

    URI getURI();

    String getExtraInfo();

    String getContentType();
}
