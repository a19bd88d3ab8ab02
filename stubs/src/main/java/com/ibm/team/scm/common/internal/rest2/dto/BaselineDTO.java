// Stand-in for the source-control API library: a baseline as the REST API shows it, with its
// component and, when asked for, the root files and folders of the component in it.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import java.util.List;

public interface BaselineDTO {

    IBaseline getBaseline();

    void setBaseline(IBaseline baseline);

    int getId();

    void setId(int id);

    String getName();

    void setName(String name);

    String getComment();

    void setComment(String comment);

    ContributorDTO getCreator();

    void setCreator(ContributorDTO creator);

    ComponentDTO getComponentDTO();

    void setComponentDTO(ComponentDTO componentDTO);

    List<ChildDTO> getOptionalRoots();
}
