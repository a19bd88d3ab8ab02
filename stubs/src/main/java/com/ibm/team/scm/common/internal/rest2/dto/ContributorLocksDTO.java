// Stand-in for the source-control API library: the files and folders one contributor holds locked;
// those that can no longer be read are listed as unresolved.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import java.util.List;

public interface ContributorLocksDTO {

    ContributorDTO getContributorDTO();

    void setContributorDTO(ContributorDTO contributorDTO);

    List<VersionableDTO> getVersionableDTOs();

    List<UnresolvedItemDTO> getUnresolvedVersionableDTOs();
}
