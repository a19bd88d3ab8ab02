// Stand-in for the source-control API library: the plain implementation of ChildDTO, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChildDTO;

public class ChildDTOImpl implements ChildDTO {

    private IVersionable versionable;
    private String location;
    private ContributorDTO modifiedBy;
    private ContributorDTO lockedBy;

    public IVersionable getVersionable() {
        return versionable;
    }

    public void setVersionable(IVersionable versionable) {
        this.versionable = versionable;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ContributorDTO getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(ContributorDTO modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public ContributorDTO getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(ContributorDTO lockedBy) {
        this.lockedBy = lockedBy;
    }
}
