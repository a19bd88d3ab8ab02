// Stand-in for the source-control API library: the plain implementation of ScmFolderEntryReport,
// which holds the values set on it.
package com.ibm.team.scm.common.internal.rich.rest.dto.impl;

import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmFolderEntryReport;
import java.util.HashMap;
import java.util.Map;

public class ScmFolderEntryReportImpl implements ScmFolderEntryReport {

    private final Map<String, IVersionable> entries = new HashMap<String, IVersionable>();

    public Map<String, IVersionable> getEntries() {
        return entries;
    }
}
