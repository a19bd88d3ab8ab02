// Stand-in for the source-control API library: the model side of a handle to folder modification records.
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.SimpleItemHandle;

public interface FolderLastModifiedInWorkspaceEntryHandle extends SimpleItemHandle {
}
