// Stand-in for the host platform: the model side of a handle to an auditable link.
package com.ibm.team.links.internal.links;

import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.repository.common.model.AuditableHandle;

public interface AuditableLinkHandle extends AuditableHandle, ILinkHandle {
}
