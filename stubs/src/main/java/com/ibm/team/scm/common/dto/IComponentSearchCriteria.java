// Stand-in for the source-control API library: data-transfer object IComponentSearchCriteria.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.internal.dto.impl.ComponentSearchCriteriaImpl;
import java.util.Date;
import java.util.List;

public interface IComponentSearchCriteria {
    List<IAuditableHandle> getFilterByOwnerOptional();
    List<IReadScope> getFilterByReadScopeOptional();
    Factory FACTORY = new Factory();

    void setExactName(String name);
    void setPartialName(String name);
    void setPartialNameIgnoreCase(String name);
    void setModifiedAfterOptional(Date date);
    void setModifiedBeforeOptional(Date date);

    /** Creates empty component search criteria. */
    final class Factory {
        public IComponentSearchCriteria newInstance() {
            return new ComponentSearchCriteriaImpl();
        }
    }
}
