// Stand-in for the source-control API library: the model side of the current flows of one component in a workspace.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.scm.common.IComponentHandle;

public interface ComponentFlow extends Helper {

    IComponentHandle getComponent();

    void setComponent(IComponentHandle value);

    CurrentFlows getCurrentFlows();

    void setCurrentFlows(CurrentFlows value);
}
