// Stand-in for the source-control API library: data-transfer object IChangeSetSearchCriteria.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.impl.ChangeSetSearchCriteriaImpl;
import java.sql.Timestamp;

public interface IChangeSetSearchCriteria {
    void setAuthor(IContributorHandle value);
    void setComponent(IComponentHandle value);
    void setItem(IVersionableHandle value);
    void setModifiedAfter(Timestamp value);
    void setModifiedBefore(Timestamp value);
    void setOldestFirst(boolean value);
    void setSearchIntermediatesForItem(boolean value);
    void setSuspendedBy(IContributorHandle value);
    void setChangeType(int value);
    void setName(String value);
    void setSourceId(UUID value);
    Factory FACTORY = new Factory();

    void setContext(IWorkspaceHandle workspace);

    /** Creates empty change set search criteria. */
    final class Factory {
        public IChangeSetSearchCriteria newInstance() {
            return new ChangeSetSearchCriteriaImpl();
        }
    }
}
