// Stand-in for the source-control API library: the plain implementation of
// ChangeSetSearchCriteria; holds the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.ChangeSetSearchCriteria;
import java.sql.Timestamp;
import org.eclipse.emf.ecore.EClass;

public class ChangeSetSearchCriteriaImpl extends EmfDto implements ChangeSetSearchCriteria {
    static final EClass ECLASS = ScmDtoPackage.define("ChangeSetSearchCriteria", ChangeSetSearchCriteriaImpl::new,
            "author", "component", "item", "modifiedAfter", "modifiedBefore", "oldestFirst:boolean",
            "searchIntermediatesForItem:boolean", "suspendedBy", "changeType:int=-1", "name",
            "sourceId", "baseline", "workspace");

    public ChangeSetSearchCriteriaImpl() {
        super(ECLASS);
    }

    @Override
    public IContributorHandle getAuthor() {
        return (IContributorHandle) get("author");
    }

    @Override
    public void setAuthor(IContributorHandle value) {
        set("author", value);
    }

    @Override
    public IComponentHandle getComponent() {
        return (IComponentHandle) get("component");
    }

    @Override
    public void setComponent(IComponentHandle value) {
        set("component", value);
    }

    @Override
    public IVersionableHandle getItem() {
        return (IVersionableHandle) get("item");
    }

    @Override
    public void setItem(IVersionableHandle value) {
        set("item", value);
    }

    @Override
    public Timestamp getModifiedAfter() {
        return (Timestamp) get("modifiedAfter");
    }

    @Override
    public void setModifiedAfter(Timestamp value) {
        set("modifiedAfter", value);
    }

    @Override
    public Timestamp getModifiedBefore() {
        return (Timestamp) get("modifiedBefore");
    }

    @Override
    public void setModifiedBefore(Timestamp value) {
        set("modifiedBefore", value);
    }

    @Override
    public boolean isOldestFirst() {
        return flag("oldestFirst");
    }

    @Override
    public void setOldestFirst(boolean value) {
        set("oldestFirst", value);
    }

    @Override
    public boolean getSearchIntermediatesForItem() {
        return flag("searchIntermediatesForItem");
    }

    @Override
    public void setSearchIntermediatesForItem(boolean value) {
        set("searchIntermediatesForItem", value);
    }

    @Override
    public IContributorHandle getSuspendedBy() {
        return (IContributorHandle) get("suspendedBy");
    }

    @Override
    public void setSuspendedBy(IContributorHandle value) {
        set("suspendedBy", value);
    }

    @Override
    public int getChangeType() {
        return number("changeType");
    }

    @Override
    public void setChangeType(int value) {
        set("changeType", value);
    }

    @Override
    public String getName() {
        return (String) get("name");
    }

    @Override
    public void setName(String value) {
        set("name", value);
    }

    @Override
    public UUID getSourceId() {
        return (UUID) get("sourceId");
    }

    @Override
    public void setSourceId(UUID value) {
        set("sourceId", value);
    }

    @Override
    public IBaselineHandle getBaseline() {
        return (IBaselineHandle) get("baseline");
    }

    @Override
    public IWorkspaceHandle getWorkspace() {
        return (IWorkspaceHandle) get("workspace");
    }

    @Override
    public void setContext(IWorkspaceHandle workspace) {
        set("workspace", workspace);
    }
}
