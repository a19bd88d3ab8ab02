// Stand-in for the source-control API library: the plain implementation of SnapshotDTO, which holds
// the values set on it. It is a virtual (REST resource) whose EClass is named after the interface.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BaselineDTO;
import com.ibm.team.scm.common.internal.rest2.dto.SnapshotDTO;
import java.util.ArrayList;
import java.util.List;

public class SnapshotDTOImpl extends VirtualImpl implements SnapshotDTO {

    private IBaselineSet baselineSet;
    private String name;
    private String comment;
    private ContributorDTO creator;
    private final List<BaselineDTO> baselines = new ArrayList<BaselineDTO>();

    public SnapshotDTOImpl() {
        super(ScmRest2DtoPackage.eINSTANCE.getSnapshotDTO());
    }

    public IBaselineSet getBaselineSet() {
        return baselineSet;
    }

    public void setBaselineSet(IBaselineSet baselineSet) {
        this.baselineSet = baselineSet;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ContributorDTO getCreator() {
        return creator;
    }

    public void setCreator(ContributorDTO creator) {
        this.creator = creator;
    }

    public List<BaselineDTO> getBaselines() {
        return baselines;
    }
}
