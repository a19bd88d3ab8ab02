// Stand-in for the source-control API library: the plain implementation of ComponentPlusDTO, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rest2.dto.impl;

import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ComponentPlusDTO;

public class ComponentPlusDTOImpl implements ComponentPlusDTO {

    private ComponentDTO componentDTO;
    private String visibility;

    public ComponentDTO getComponentDTO() {
        return componentDTO;
    }

    public void setComponentDTO(ComponentDTO componentDTO) {
        this.componentDTO = componentDTO;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
