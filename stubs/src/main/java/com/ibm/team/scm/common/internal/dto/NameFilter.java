// Stand-in for the source-control API library: data-transfer object NameFilter.
package com.ibm.team.scm.common.internal.dto;

public interface NameFilter {
    String getMatchPattern();
    void setMatchPattern(String value);
    boolean isExact();
    void setExact(boolean value);
    boolean isIgnoreCase();
    void setIgnoreCase(boolean value);
}
