// Stand-in for the source-control API library: the plain implementation of BaselineDTO, which holds
// the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest2.dto.BaselineDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChildDTO;
import java.util.ArrayList;
import java.util.List;

public class BaselineDTOImpl implements BaselineDTO {

    private IBaseline baseline;
    private int id;
    private String name;
    private String comment;
    private ContributorDTO creator;
    private ComponentDTO componentDTO;
    private final List<ChildDTO> optionalRoots = new ArrayList<ChildDTO>();

    public IBaseline getBaseline() {
        return baseline;
    }

    public void setBaseline(IBaseline baseline) {
        this.baseline = baseline;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public ComponentDTO getComponentDTO() {
        return componentDTO;
    }

    public void setComponentDTO(ComponentDTO componentDTO) {
        this.componentDTO = componentDTO;
    }

    public List<ChildDTO> getOptionalRoots() {
        return optionalRoots;
    }
}
