// Stand-in for the source-control API library: the plain implementation of LineDelimiterHandling;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto2.impl;

import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;

public class LineDelimiterHandlingImpl implements LineDelimiterHandling {
    private int flags;

    @Override
    public void setFlags(int value) {
        this.flags = value;
    }
}
