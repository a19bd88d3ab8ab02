// Stand-in for the source-control API library: the plain implementation of FolderEntryReport;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import java.util.HashMap;
import java.util.Map;

public class FolderEntryReportImpl implements FolderEntryReport {
    private final Map<String, IVersionableHandle> entries = new HashMap<>();

    @Override
    public Map<String, IVersionableHandle> getEntries() {
        return entries;
    }
}
