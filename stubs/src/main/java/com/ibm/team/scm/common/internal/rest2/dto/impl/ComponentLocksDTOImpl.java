// Stand-in for the source-control API library: the plain implementation of ComponentLocksDTO, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentLocksDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ContributorLocksDTO;
import java.util.ArrayList;
import java.util.List;

public class ComponentLocksDTOImpl implements ComponentLocksDTO {

    private ComponentDTO componentDTO;
    private final List<ContributorLocksDTO> contributorLocksDTO = new ArrayList<ContributorLocksDTO>();

    public ComponentDTO getComponentDTO() {
        return componentDTO;
    }

    public void setComponentDTO(ComponentDTO componentDTO) {
        this.componentDTO = componentDTO;
    }

    public List<ContributorLocksDTO> getContributorLocksDTO() {
        return contributorLocksDTO;
    }
}
