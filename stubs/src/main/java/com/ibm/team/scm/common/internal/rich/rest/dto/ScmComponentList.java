// Stand-in for the source-control API library: a list of components.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmComponentList {

    List<ScmComponent> getComponents();
}
