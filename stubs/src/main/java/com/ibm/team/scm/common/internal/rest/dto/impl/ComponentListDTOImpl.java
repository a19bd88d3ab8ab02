// Stand-in for the source-control API library: the plain implementation of ComponentListDTO, which
// holds the values set on it. It is a virtual (REST resource) whose EClass is named after the
// interface.
package com.ibm.team.scm.common.internal.rest.dto.impl;

import com.ibm.team.repository.common.model.impl.VirtualImpl;
import com.ibm.team.scm.common.internal.rest.dto.ComponentDTO;
import com.ibm.team.scm.common.internal.rest.dto.ComponentListDTO;
import java.util.ArrayList;
import java.util.List;

public class ComponentListDTOImpl extends VirtualImpl implements ComponentListDTO {

    private final List<ComponentDTO> items = new ArrayList<ComponentDTO>();

    public ComponentListDTOImpl() {
        super(ScmRestDtoPackage.eINSTANCE.getComponentListDTO());
    }

    public List<ComponentDTO> getItems() {
        return items;
    }
}
