// Stand-in for the source-control API library: the plain implementation of ScmProcessAreaResult,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessArea;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaResult;
import java.util.ArrayList;
import java.util.List;

public class ScmProcessAreaResultImpl implements ScmProcessAreaResult {

    private final List<ScmProcessArea> processAreas = new ArrayList<ScmProcessArea>();
    private final List<String> unreadableProcessAreas = new ArrayList<String>();

    public List<ScmProcessArea> getProcessAreas() {
        return processAreas;
    }

    public List<String> getUnreadableProcessAreas() {
        return unreadableProcessAreas;
    }
}
