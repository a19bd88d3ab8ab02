// Stand-in for the host platform: the links of a query page.
package com.ibm.team.links.common;

import java.util.Collection;

public interface ILinkCollection extends Collection<ILink> {
}
