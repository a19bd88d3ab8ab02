// Stand-in for the source-control API library: data-transfer object ICommitParameter.
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.impl.CommitParameterImpl;
import java.util.Collection;

public interface ICommitParameter {
    Factory FACTORY = new Factory();

    void addItemToSave(IVersionable item);
    void addItemsToSave(Collection<? extends IVersionable> items);
    void addItemToDelete(IVersionableHandle item);
    void addFolderToDeleteSubtree(IFolderHandle folder);
    void addFoldersToDeleteSubtree(Collection<? extends IFolderHandle> folders);
    void addItemToRevert(IVersionableHandle item);
    void addItemsToRevert(Collection<? extends IVersionableHandle> items);
    void addItemToUndo(IVersionableHandle item);
    void addItemToMarkAsMerged(IVersionableHandle item);
    void addPredecessorInformation(PredecessorInfo info);
    void setTargetChangeSet(IChangeSetHandle changeSet);

    /** Creates the instructions of a check-in. */
    final class Factory {
        public ICommitParameter create(IChangeSetHandle changeSet) {
            CommitParameter parameter = new CommitParameterImpl();
            parameter.setChangeSet(changeSet);
            return parameter;
        }
    }
}
