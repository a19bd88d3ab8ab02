// Stand-in for the source-control API library: the plain implementation of
// BaselineSetSearchCriteria; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.BaselineSetSearchCriteria;
import com.ibm.team.scm.common.internal.dto.DateRange;
import com.ibm.team.scm.common.internal.dto.NameFilter;
import java.sql.Timestamp;
import java.util.Date;

public class BaselineSetSearchCriteriaImpl implements BaselineSetSearchCriteria {
    private boolean oldestFirst;
    private DateRange optionalDateRange;
    private NameFilter optionalNameFilter;
    private IProcessAreaHandle optionalProcessArea;
    private IWorkspaceHandle optionalWorkspace;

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
    public IProcessAreaHandle getOptionalProcessArea() {
        return optionalProcessArea;
    }

    @Override
    public IWorkspaceHandle getOptionalWorkspace() {
        return optionalWorkspace;
    }

    @Override
    public void setOwnerWorkspaceOptional(IWorkspaceHandle workspace) {
        this.optionalWorkspace = workspace;
    }


    @Override
    public void setProcessArea(IProcessAreaHandle processArea) {
        this.optionalProcessArea = processArea;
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
