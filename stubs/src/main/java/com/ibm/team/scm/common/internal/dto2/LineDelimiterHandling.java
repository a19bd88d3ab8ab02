// Stand-in for the source-control API library: data-transfer object LineDelimiterHandling.
package com.ibm.team.scm.common.internal.dto2;

public interface LineDelimiterHandling {
    void setFlags(int value);
}
