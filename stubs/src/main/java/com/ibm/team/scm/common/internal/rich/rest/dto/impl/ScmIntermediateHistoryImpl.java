// Stand-in for the source-control API library: the plain implementation of ScmIntermediateHistory,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateChangeNode;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateHistory;
import java.util.ArrayList;
import java.util.List;

public class ScmIntermediateHistoryImpl implements ScmIntermediateHistory {

    private final List history = new ArrayList();

    public List getHistory() {
        return history;
    }
}
