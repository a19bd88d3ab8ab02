// Stand-in for the source-control API library: a project area by name and item id.
package com.ibm.team.scm.common.internal.rest2.dto;

public interface BasicProcessAreaDTO {

    String getName();

    void setName(String name);

    String getItemID();

    void setItemID(String itemID);
}
