// Stand-in for the source-control API library: a list of process areas.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmProcessAreaList {

    List<ScmProcessArea> getProcessAreas();
}
