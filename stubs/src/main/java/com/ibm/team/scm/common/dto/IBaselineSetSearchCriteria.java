// Stand-in for the source-control API library: data-transfer object IBaselineSetSearchCriteria.
package com.ibm.team.scm.common.dto;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.impl.BaselineSetSearchCriteriaImpl;
import java.util.Date;

public interface IBaselineSetSearchCriteria {
    boolean isOldestFirst();
    Factory FACTORY = new Factory();

    void setExactName(String name);
    void setPartialName(String name);
    void setPartialNameIgnoreCase(String name);
    void setModifiedAfterOptional(Date date);
    void setModifiedBeforeOptional(Date date);
    void setOwnerWorkspaceOptional(IWorkspaceHandle workspace);
    void setProcessArea(IProcessAreaHandle processArea);

    /** Creates empty snapshot search criteria. */
    final class Factory {
        public IBaselineSetSearchCriteria newInstance() {
            return new BaselineSetSearchCriteriaImpl();
        }
    }
}
