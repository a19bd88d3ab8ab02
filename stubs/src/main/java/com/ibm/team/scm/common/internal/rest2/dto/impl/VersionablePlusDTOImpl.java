// Stand-in for the source-control API library: the plain implementation of VersionablePlusDTO,
// which holds the values set on it. It is a virtual (REST resource) whose EClass is named after the
// interface.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest.dto.VersionableDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChildDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ContextDTO;
import com.ibm.team.scm.common.internal.rest2.dto.VersionablePlusDTO;
import java.util.ArrayList;
import java.util.List;

public class VersionablePlusDTOImpl extends VirtualImpl implements VersionablePlusDTO {

    private VersionableDTO versionableDTO;
    private String location;
    private ContextDTO context;
    private ContributorDTO lockedBy;
    private final List<ChildDTO> childrenPlus = new ArrayList<ChildDTO>();

    public VersionablePlusDTOImpl() {
        super(ScmRest2DtoPackage.eINSTANCE.getVersionablePlusDTO());
    }

    public VersionableDTO getVersionableDTO() {
        return versionableDTO;
    }

    public void setVersionableDTO(VersionableDTO versionableDTO) {
        this.versionableDTO = versionableDTO;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ContextDTO getContext() {
        return context;
    }

    public void setContext(ContextDTO context) {
        this.context = context;
    }

    public ContributorDTO getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(ContributorDTO lockedBy) {
        this.lockedBy = lockedBy;
    }

    public List<ChildDTO> getChildrenPlus() {
        return childrenPlus;
    }
}
