// Stand-in for the source-control API library: a component as the REST API shows it, with its
// owner, visibility and the project area that scopes its visibility.
package com.ibm.team.scm.common.internal.rest.dto;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.scm.common.IComponent;

public interface ComponentDTO {

    IComponent getComponent();

    void setComponent(IComponent component);

    IAuditable getOwner();

    void setOwner(IAuditable owner);

    String getOptionalVisibility();

    void setOptionalVisibility(String optionalVisibility);

    IProjectArea getOptionalProjectArea();

    void setOptionalProjectArea(IProjectArea optionalProjectArea);
}
