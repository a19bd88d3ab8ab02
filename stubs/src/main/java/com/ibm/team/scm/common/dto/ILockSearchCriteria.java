// Stand-in for the source-control API library: data-transfer object ILockSearchCriteria.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.impl.LockSearchCriteriaImpl;
import java.util.List;

public interface ILockSearchCriteria {
    List<IComponentHandle> getComponents();
    IContributorHandle getContributor();
    void setContributor(IContributorHandle value);
    List<IWorkspaceHandle> getStreams();
    List<IVersionableHandle> getVersionables();
    Factory FACTORY = new Factory();


    /** Creates empty lock search criteria. */
    final class Factory {
        public ILockSearchCriteria newInstance() {
            return new LockSearchCriteriaImpl();
        }
    }
}
