// Stand-in for the source-control API library: data-transfer object IWorkspaceSearchCriteria.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.impl.WorkspaceSearchCriteriaImpl;
import java.util.Date;
import java.util.List;

public interface IWorkspaceSearchCriteria {
    List<IAuditableHandle> getFilterByOwnerOptional();
    List<IReadScope> getFilterByReadScopeOptional();
    Factory FACTORY = new Factory();

    void setKind(int kind);
    void setExactName(String name);
    void setPartialName(String name);
    void setPartialNameIgnoreCase(String name);
    void setExactOwnerName(String name);
    void setPartialOwnerName(String name);
    void setPartialOwnerNameIgnoreCase(String name);
    void setFlowFilter(IWorkspaceHandle target, int flowKind);
    void setRequireNameFilterUnion(boolean union);
    void setModifiedAfterOptional(Date date);
    void setModifiedBeforeOptional(Date date);

    /** Creates empty workspace search criteria. */
    final class Factory {
        public IWorkspaceSearchCriteria newInstance() {
            return new WorkspaceSearchCriteriaImpl();
        }
    }
}
