// Stand-in for the source-control API library: the children of a folder by name.
package com.ibm.team.scm.common.internal.rich.rest.dto;

import com.ibm.team.scm.common.IVersionable;
import java.util.Map;

public interface ScmFolderEntryReport {

    Map<String, IVersionable> getEntries();
}
