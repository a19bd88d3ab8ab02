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
    static final EClass ECLASS = ScmDtoPackage.define("ChangeSetSearchCriteria", ChangeSetSearchCriteriaImpl::new, //$NON-NLS-1$
            "author", "component", "item", "modifiedAfter", "modifiedBefore", "oldestFirst:boolean", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            "searchIntermediatesForItem:boolean", "suspendedBy", "changeType:int=-1", "name", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "sourceId", "baseline", "workspace"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    public ChangeSetSearchCriteriaImpl() {
        super(ECLASS);
    }

    @Override
    public IContributorHandle getAuthor() {
        return (IContributorHandle) get("author"); //$NON-NLS-1$
    }

    @Override
    public void setAuthor(IContributorHandle value) {
        set("author", value); //$NON-NLS-1$
    }

    @Override
    public IComponentHandle getComponent() {
        return (IComponentHandle) get("component"); //$NON-NLS-1$
    }

    @Override
    public void setComponent(IComponentHandle value) {
        set("component", value); //$NON-NLS-1$
    }

    @Override
    public IVersionableHandle getItem() {
        return (IVersionableHandle) get("item"); //$NON-NLS-1$
    }

    @Override
    public void setItem(IVersionableHandle value) {
        set("item", value); //$NON-NLS-1$
    }

    @Override
    public Timestamp getModifiedAfter() {
        return (Timestamp) get("modifiedAfter"); //$NON-NLS-1$
    }

    @Override
    public void setModifiedAfter(Timestamp value) {
        set("modifiedAfter", value); //$NON-NLS-1$
    }

    @Override
    public Timestamp getModifiedBefore() {
        return (Timestamp) get("modifiedBefore"); //$NON-NLS-1$
    }

    @Override
    public void setModifiedBefore(Timestamp value) {
        set("modifiedBefore", value); //$NON-NLS-1$
    }

    @Override
    public boolean isOldestFirst() {
        return flag("oldestFirst"); //$NON-NLS-1$
    }

    @Override
    public void setOldestFirst(boolean value) {
        set("oldestFirst", value); //$NON-NLS-1$
    }

    @Override
    public boolean getSearchIntermediatesForItem() {
        return flag("searchIntermediatesForItem"); //$NON-NLS-1$
    }

    @Override
    public void setSearchIntermediatesForItem(boolean value) {
        set("searchIntermediatesForItem", value); //$NON-NLS-1$
    }

    @Override
    public IContributorHandle getSuspendedBy() {
        return (IContributorHandle) get("suspendedBy"); //$NON-NLS-1$
    }

    @Override
    public void setSuspendedBy(IContributorHandle value) {
        set("suspendedBy", value); //$NON-NLS-1$
    }

    @Override
    public int getChangeType() {
        return number("changeType"); //$NON-NLS-1$
    }

    @Override
    public void setChangeType(int value) {
        set("changeType", value); //$NON-NLS-1$
    }

    @Override
    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    @Override
    public void setName(String value) {
        set("name", value); //$NON-NLS-1$
    }

    @Override
    public UUID getSourceId() {
        return (UUID) get("sourceId"); //$NON-NLS-1$
    }

    @Override
    public void setSourceId(UUID value) {
        set("sourceId", value); //$NON-NLS-1$
    }

    @Override
    public IBaselineHandle getBaseline() {
        return (IBaselineHandle) get("baseline"); //$NON-NLS-1$
    }

    @Override
    public IWorkspaceHandle getWorkspace() {
        return (IWorkspaceHandle) get("workspace"); //$NON-NLS-1$
    }

    @Override
    public void setContext(IWorkspaceHandle workspace) {
        set("workspace", workspace); //$NON-NLS-1$
    }
}
