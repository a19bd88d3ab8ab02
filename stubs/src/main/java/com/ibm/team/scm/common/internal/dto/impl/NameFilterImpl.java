// Stand-in for the source-control API library: the plain implementation of NameFilter; holds the
// values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.internal.dto.NameFilter;

public class NameFilterImpl implements NameFilter {
    private String matchPattern;
    private boolean exact;
    private boolean ignoreCase;

    @Override
    public String getMatchPattern() {
        return matchPattern;
    }

    @Override
    public void setMatchPattern(String value) {
        this.matchPattern = value;
    }

    @Override
    public boolean isExact() {
        return exact;
    }

    @Override
    public void setExact(boolean value) {
        this.exact = value;
    }

    @Override
    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    @Override
    public void setIgnoreCase(boolean value) {
        this.ignoreCase = value;
    }
}
