// Stand-in for the source-control API library: data-transfer object CommitParameter.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import java.util.List;

public interface CommitParameter extends ICommitParameter {
    IChangeSetHandle getChangeSet();
    void setChangeSet(IChangeSetHandle value);
    List<IVersionable> getItemsToSave();
    List<IVersionableHandle> getItemsToDelete();
    List<IFolderHandle> getFoldersToDeleteSubtree();
    List<IVersionableHandle> getItemsToRevert();
    List<IVersionableHandle> getItemsToUndo();
    List<IVersionableHandle> getItemsToMarkAsMerged();
    List<PredecessorInfo> getPredecessorInfos();
}
