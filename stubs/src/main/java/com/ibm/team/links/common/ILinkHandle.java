// Stand-in for the host platform: a handle to a link item.
package com.ibm.team.links.common;

import com.ibm.team.repository.common.IItemHandle;

public interface ILinkHandle extends IItemHandle {
}
