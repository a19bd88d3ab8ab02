// Stand-in for the source-control API library: a list of components as the REST API shows it.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.repository.common.IVirtual;
import java.util.List;

public interface ComponentListDTO extends IVirtual {

    List<ComponentDTO> getItems();
}
