// Stand-in for the source-control API library: the plain implementation of ScmComponent2List, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2List;
import java.util.ArrayList;
import java.util.List;

public class ScmComponent2ListImpl implements ScmComponent2List {

    private final List<ScmComponent2> components = new ArrayList<ScmComponent2>();

    public List<ScmComponent2> getComponents() {
        return components;
    }
}
