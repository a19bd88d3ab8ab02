// Stand-in for the source-control API library: a child of a folder as the REST API shows it.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;

public interface ChildDTO {

    IVersionable getVersionable();

    void setVersionable(IVersionable versionable);

    String getLocation();

    void setLocation(String location);

    ContributorDTO getModifiedBy();

    void setModifiedBy(ContributorDTO modifiedBy);

    ContributorDTO getLockedBy();

    void setLockedBy(ContributorDTO lockedBy);
}
