// Stand-in for the source-control API library: a list of components with their read scopes.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmComponent2List {

    List<ScmComponent2> getComponents();
}
