// Stand-in for the source-control API library: a component with its visibility.
package com.ibm.team.scm.common.internal.rest2.dto;

import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;

public interface ComponentPlusDTO {

    ComponentDTO getComponentDTO();

    void setComponentDTO(ComponentDTO componentDTO);

    String getVisibility();

    void setVisibility(String visibility);
}
