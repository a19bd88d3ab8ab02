// Stand-in for the source-control API library: the plain implementation of
// ComponentSearchCriteria; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.dto.ComponentSearchCriteria;
import com.ibm.team.scm.common.internal.dto.DateRange;
import com.ibm.team.scm.common.internal.dto.NameFilter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ComponentSearchCriteriaImpl implements ComponentSearchCriteria {
    private final List<IAuditableHandle> filterByOwnerOptional = new ArrayList<>();
    private final List<IReadScope> filterByReadScopeOptional = new ArrayList<>();
    private DateRange optionalDateRange;
    private NameFilter optionalNameFilter;
    private boolean oldestFirst;

    @Override
    public List<IAuditableHandle> getFilterByOwnerOptional() {
        return filterByOwnerOptional;
    }

    @Override
    public List<IReadScope> getFilterByReadScopeOptional() {
        return filterByReadScopeOptional;
    }

    @Override
    public DateRange getOptionalDateRange() {
        return optionalDateRange;
    }

    @Override
    public NameFilter getOptionalNameFilter() {
        return optionalNameFilter;
    }

    @Override
    public boolean isOldestFirst() {
        return oldestFirst;
    }

    @Override
    public void setExactName(String name) {
        setName(name, true, false);
    }

    @Override
    public void setPartialName(String name) {
        setName(name, false, false);
    }

    @Override
    public void setPartialNameIgnoreCase(String name) {
        setName(name, false, true);
    }

    private void setName(String name, boolean exact, boolean ignoreCase) {
        this.optionalNameFilter = nameFilter(name, exact, ignoreCase);
    }

    private static NameFilter nameFilter(String name, boolean exact, boolean ignoreCase) {
        NameFilter filter = new NameFilterImpl();
        filter.setMatchPattern(name);
        filter.setExact(exact);
        filter.setIgnoreCase(ignoreCase);
        return filter;
    }

    @Override
    public void setModifiedAfterOptional(Date date) {
        dateRange().setStart(new Timestamp(date.getTime()));
    }

    @Override
    public void setModifiedBeforeOptional(Date date) {
        dateRange().setEnd(new Timestamp(date.getTime()));
    }

    private DateRange dateRange() {
        if (optionalDateRange == null) {
            optionalDateRange = new DateRangeImpl();
        }
        return optionalDateRange;
    }
}
