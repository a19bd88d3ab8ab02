// Stand-in for the source-control API library: the plain implementation of ScmComponent2, which
// holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;

public class ScmComponent2Impl extends ScmComponentImpl implements ScmComponent2 {

    private String readScope;
    private ScmHandle readDefersTo;

    public String getReadScope() {
        return readScope;
    }

    public void setReadScope(String readScope) {
        this.readScope = readScope;
    }

    public ScmHandle getReadDefersTo() {
        return readDefersTo;
    }

    public void setReadDefersTo(ScmHandle readDefersTo) {
        this.readDefersTo = readDefersTo;
    }
}
