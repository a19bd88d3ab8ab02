// Stand-in for the source-control API library: data-transfer object IBaselineSearchCriteria.
package com.ibm.team.scm.common.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.impl.BaselineSearchCriteriaImpl;
import java.util.Date;
import java.util.List;

public interface IBaselineSearchCriteria {
    List<IContributorHandle> getFilterByCreatorOptional();
    IComponentHandle getRequiredComponent();
    boolean isOldestFirst();
    Factory FACTORY = new Factory();

    void setComponentRequired(IComponentHandle component);
    void setExactName(String name);
    void setPartialName(String name);
    void setPartialNameIgnoreCase(String name);
    void setModifiedAfterOptional(Date date);
    void setModifiedBeforeOptional(Date date);

    /** Creates empty baseline search criteria. */
    final class Factory {
        public IBaselineSearchCriteria newInstance() {
            return new BaselineSearchCriteriaImpl();
        }
    }
}
