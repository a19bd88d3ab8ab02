// Stand-in for the source-control API library: the plain implementation of BaselineSearchCriteria;
// holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.dto.BaselineSearchCriteria;
import com.ibm.team.scm.common.internal.dto.DateRange;
import com.ibm.team.scm.common.internal.dto.NameFilter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaselineSearchCriteriaImpl implements BaselineSearchCriteria {
    private final List<IContributorHandle> filterByCreatorOptional = new ArrayList<>();
    private IComponentHandle requiredComponent;
    private boolean oldestFirst;
    private DateRange optionalDateRange;
    private NameFilter optionalNameFilter;

    @Override
    public List<IContributorHandle> getFilterByCreatorOptional() {
        return filterByCreatorOptional;
    }

    @Override
    public IComponentHandle getRequiredComponent() {
        return requiredComponent;
    }

    @Override
    public boolean isOldestFirst() {
        return oldestFirst;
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
    public void setComponentRequired(IComponentHandle component) {
        this.requiredComponent = component;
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
    public boolean isSetComponent() {
        return requiredComponent != null;
    }

    @Override
    public boolean isSetOptionalDateRange() {
        return optionalDateRange != null;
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
