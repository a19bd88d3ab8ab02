// Stand-in for the source-control API library: a project or team area with its roles and its child
// team areas.
package com.ibm.team.scm.common.internal.rest2.dto;

import java.util.List;

public interface ProcessAreaDTO {

    String getName();

    void setName(String name);

    String getItemID();

    void setItemID(String itemID);

    List<ProcessRole> getRoles();

    List<ProcessAreaDTO> getChildren();
}
