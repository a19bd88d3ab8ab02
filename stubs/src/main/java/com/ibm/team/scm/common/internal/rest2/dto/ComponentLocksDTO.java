// Stand-in for the source-control API library: the locks in one component of a stream, by
// contributor.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import java.util.List;

public interface ComponentLocksDTO {

    ComponentDTO getComponentDTO();

    void setComponentDTO(ComponentDTO componentDTO);

    List<ContributorLocksDTO> getContributorLocksDTO();
}
