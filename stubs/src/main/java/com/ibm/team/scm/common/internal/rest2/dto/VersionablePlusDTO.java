// Stand-in for the source-control API library: a file or folder as the second REST API shows it,
// with its location, context, lock holder and children.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import java.util.List;

public interface VersionablePlusDTO extends IVirtual {

    VersionableDTO getVersionableDTO();

    void setVersionableDTO(VersionableDTO versionableDTO);

    String getLocation();

    void setLocation(String location);

    ContextDTO getContext();

    void setContext(ContextDTO context);

    ContributorDTO getLockedBy();

    void setLockedBy(ContributorDTO lockedBy);

    List<ChildDTO> getChildrenPlus();
}
