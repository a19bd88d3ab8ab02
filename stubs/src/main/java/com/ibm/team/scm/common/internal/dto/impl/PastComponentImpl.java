// Stand-in for the source-control API library: the plain implementation of PastComponent; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.PastComponent;

public class PastComponentImpl implements PastComponent {
    private IComponentHandle component;
    private long numBasesInHistory;

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public void setComponent(IComponentHandle value) {
        this.component = value;
    }

    @Override
    public void setNumBasesInHistory(long value) {
        this.numBasesInHistory = value;
    }
}
