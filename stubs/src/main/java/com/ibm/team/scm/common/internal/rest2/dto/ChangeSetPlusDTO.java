// Stand-in for the source-control API library: a change set as the second REST API shows it: the
// change set DTO with its change request links, its context and its change counts.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import java.util.List;

public interface ChangeSetPlusDTO extends IVirtual {

    ChangeSetDTO getChangeSetDTO();

    void setChangeSetDTO(ChangeSetDTO changeSetDTO);

    ContextDTO getContext();

    void setContext(ContextDTO context);

    long getTotalChanges();

    void setTotalChanges(long totalChanges);

    long getTotalInaccessibleChanges();

    void setTotalInaccessibleChanges(long totalInaccessibleChanges);

    List<OslcLinkDTO> getOslcLinks();
}
