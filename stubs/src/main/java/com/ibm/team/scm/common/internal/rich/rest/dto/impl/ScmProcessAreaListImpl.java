// Stand-in for the source-control API library: the plain implementation of ScmProcessAreaList,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessArea;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaList;
import java.util.ArrayList;
import java.util.List;

public class ScmProcessAreaListImpl implements ScmProcessAreaList {

    private final List<ScmProcessArea> processAreas = new ArrayList<ScmProcessArea>();

    public List<ScmProcessArea> getProcessAreas() {
        return processAreas;
    }
}
