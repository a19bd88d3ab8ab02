// Stand-in for the source-control API library: the plain implementation of
// WorkspaceSearchCriteria; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.internal.dto.DateRange;
import com.ibm.team.scm.common.internal.dto.FlowFilter;
import com.ibm.team.scm.common.internal.dto.NameFilter;
import com.ibm.team.scm.common.internal.dto.WorkspaceEnum;
import com.ibm.team.scm.common.internal.dto.WorkspaceSearchCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkspaceSearchCriteriaImpl implements WorkspaceSearchCriteria {
    private final List<IAuditableHandle> filterByOwnerOptional = new ArrayList<>();
    private final List<IReadScope> filterByReadScopeOptional = new ArrayList<>();
    private WorkspaceEnum kind = WorkspaceEnum.BOTH_LITERAL; // unset: workspaces and streams
    private DateRange optionalDateRange;
    private FlowFilter optionalFlowFilter;
    private NameFilter optionalNameFilter;
    private NameFilter optionalOwnerNameFilter;
    private boolean nameUnion;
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
    public WorkspaceEnum getKind() {
        return kind;
    }

    @Override
    public DateRange getOptionalDateRange() {
        return optionalDateRange;
    }

    @Override
    public FlowFilter getOptionalFlowFilter() {
        return optionalFlowFilter;
    }

    @Override
    public NameFilter getOptionalNameFilter() {
        return optionalNameFilter;
    }

    @Override
    public NameFilter getOptionalOwnerNameFilter() {
        return optionalOwnerNameFilter;
    }

    @Override
    public boolean isNameUnion() {
        return nameUnion;
    }

    @Override
    public boolean isOldestFirst() {
        return oldestFirst;
    }

    @Override
    public void setKind(int kind) {
        this.kind = WorkspaceEnum.get(kind);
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
    public void setExactOwnerName(String name) {
        this.optionalOwnerNameFilter = nameFilter(name, true, false);
    }

    @Override
    public void setPartialOwnerName(String name) {
        this.optionalOwnerNameFilter = nameFilter(name, false, false);
    }

    @Override
    public void setPartialOwnerNameIgnoreCase(String name) {
        this.optionalOwnerNameFilter = nameFilter(name, false, true);
    }

    @Override
    public void setFlowFilter(IWorkspaceHandle target, int flowKind) {
        FlowFilter filter = new FlowFilterImpl();
        filter.setTarget(target);
        filter.setFlowKind(flowKind);
        this.optionalFlowFilter = filter;
    }

    @Override
    public void setRequireNameFilterUnion(boolean union) {
        this.nameUnion = union;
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
