// Stand-in for the source-control API library: data-transfer object FolderEntryReport.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;
import java.util.Map;

public interface FolderEntryReport {
    /** @return the entries of the folder, by name */
    Map<String, IVersionableHandle> getEntries();
}
