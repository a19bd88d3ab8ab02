// Stand-in for the source-control API library: the plain implementation of ScmComponentList, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentList;
import java.util.ArrayList;
import java.util.List;

public class ScmComponentListImpl implements ScmComponentList {

    private final List<ScmComponent> components = new ArrayList<ScmComponent>();

    public List<ScmComponent> getComponents() {
        return components;
    }
}
