// Stand-in for the source-control API library: a current patch: the changes of a source change set being
// applied to a component of a workspace, and the change set that receives them.
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.repository.common.UUID;

public interface ICurrentPatch {

    IWorkspaceHandle getWorkspace();

    IComponentHandle getComponent();

    IChangeSetSource getSource();

    UUID getSourceId();

    IChangeSetHandle getTargetChangeSet();

    IVersionableChange getVersionableChange(UUID id);

    List<IVersionableChange> getVersionableChanges();
}
