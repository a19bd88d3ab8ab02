// Stand-in for the host platform: the model side of an auditable link (a link item that keeps
// its states).
package com.ibm.team.links.internal.links;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.model.Auditable;

public interface AuditableLink extends Auditable, AuditableLinkHandle, ILink {

    void setLinkTypeId(String linkTypeId);

    void setSourceRef(IReference sourceRef);

    void setTargetRef(IReference targetRef);
}
