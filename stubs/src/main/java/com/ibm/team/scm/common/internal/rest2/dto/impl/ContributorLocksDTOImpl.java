// Stand-in for the source-control API library: the plain implementation of ContributorLocksDTO,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ContributorLocksDTO;
import com.ibm.team.scm.common.internal.rest2.dto.UnresolvedItemDTO;
import java.util.ArrayList;
import java.util.List;

public class ContributorLocksDTOImpl implements ContributorLocksDTO {

    private ContributorDTO contributorDTO;
    private final List<VersionableDTO> versionableDTOs = new ArrayList<VersionableDTO>();
    private final List<UnresolvedItemDTO> unresolvedVersionableDTOs = new ArrayList<UnresolvedItemDTO>();

    public ContributorDTO getContributorDTO() {
        return contributorDTO;
    }

    public void setContributorDTO(ContributorDTO contributorDTO) {
        this.contributorDTO = contributorDTO;
    }

    public List<VersionableDTO> getVersionableDTOs() {
        return versionableDTOs;
    }

    public List<UnresolvedItemDTO> getUnresolvedVersionableDTOs() {
        return unresolvedVersionableDTOs;
    }
}
