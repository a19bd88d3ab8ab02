// Stand-in for the source-control API library: a process role by id and name.
package com.ibm.team.scm.common.internal.rest2.dto;

public interface ProcessRole {

    String getId();

    void setId(String id);

    String getName();

    void setName(String name);
}
