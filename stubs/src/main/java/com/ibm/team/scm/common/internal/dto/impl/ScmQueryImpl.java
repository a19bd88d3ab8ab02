// Stand-in for the source-control API library: the plain implementation of ScmQuery; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.ScmQuery;
import java.util.ArrayList;
import java.util.List;

public class ScmQueryImpl implements ScmQuery {
    private String operation;
    private final List<Object> children = new ArrayList<>();

    @Override
    public String getOperation() {
        return operation;
    }

    @Override
    public void setOperation(String value) {
        this.operation = value;
    }

    @Override
    public List<Object> getChildren() {
        return children;
    }
}
