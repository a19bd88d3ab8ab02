// Stand-in for the source-control API library: the plain implementation of
// ComponentizedFetchParameter; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import java.util.ArrayList;
import java.util.List;

public class ComponentizedFetchParameterImpl implements ComponentizedFetchParameter {
    private final List handles = new ArrayList();

    @Override
    public List getHandles() {
        return handles;
    }
}
