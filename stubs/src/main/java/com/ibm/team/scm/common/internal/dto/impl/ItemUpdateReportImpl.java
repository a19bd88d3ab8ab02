// Stand-in for the source-control API library: the plain implementation of ItemUpdateReport; holds
// the values set on it.
package com.ibm.team.scm.common.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import org.eclipse.emf.ecore.EClass;

public class ItemUpdateReportImpl extends EmfDto implements ItemUpdateReport {
    static final EClass ECLASS = ScmDtoPackage.define("ItemUpdateReport", ItemUpdateReportImpl::new, //$NON-NLS-1$
            "component", "item", "previousStateId", "newCurrentStateId", "previousComponent"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    public ItemUpdateReportImpl() {
        super(ECLASS);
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
    public UUID getPreviousStateId() {
        return (UUID) get("previousStateId"); //$NON-NLS-1$
    }

    @Override
    public void setPreviousStateId(UUID value) {
        set("previousStateId", value); //$NON-NLS-1$
    }

    @Override
    public UUID getNewCurrentStateId() {
        return (UUID) get("newCurrentStateId"); //$NON-NLS-1$
    }

    @Override
    public void setNewCurrentStateId(UUID value) {
        set("newCurrentStateId", value); //$NON-NLS-1$
    }

    @Override
    public IComponentHandle getPreviousComponent() {
        return (IComponentHandle) get("previousComponent"); //$NON-NLS-1$
    }

    @Override
    public void setPreviousComponent(IComponentHandle value) {
        set("previousComponent", value); //$NON-NLS-1$
    }

    @Override
    public IVersionableHandle item() {
        return getItem();
    }

    @Override
    public IComponentHandle getPriorComponent() {
        return getPreviousComponent() != null ? getPreviousComponent() : getComponent();
    }

    @Override
    public IVersionableHandle getPreviousState() {
        return state(getPreviousStateId());
    }

    @Override
    public IVersionableHandle getNewCurrentState() {
        return state(getNewCurrentStateId());
    }

    private IVersionableHandle state(UUID stateId) {
        IVersionableHandle item = getItem();
        return stateId == null ? null : (IVersionableHandle) item.getItemType().createItemHandle(item.getItemId(), stateId);
    }
}
