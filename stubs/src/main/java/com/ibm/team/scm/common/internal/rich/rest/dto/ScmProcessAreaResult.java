// Stand-in for the source-control API library: process areas, and the ids of those that could not
// be read.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import java.util.List;

public interface ScmProcessAreaResult {

    List<ScmProcessArea> getProcessAreas();

    List<String> getUnreadableProcessAreas();
}
