// Stand-in for the source-control API library: the implementation of a change history (an era of a component's history).
package com.ibm.team.scm.common.internal.impl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ChangeHistoryImpl extends SimpleItemImpl implements ChangeHistory {

    public ChangeHistoryImpl() {
        this(ScmPackage.eINSTANCE.getChangeHistory());
    }

    protected ChangeHistoryImpl(EClass eClass) {
        super(eClass);
    }

    public IComponentHandle getComponent() {
        return (IComponentHandle) eGet(ScmPackage.eINSTANCE.getChangeHistory_Component());
    }

    public void setComponent(IComponentHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeHistory_Component(), value);
    }

    public ChangeHistoryHandle getPrevious() {
        return (ChangeHistoryHandle) eGet(ScmPackage.eINSTANCE.getChangeHistory_Previous());
    }

    public void setPrevious(ChangeHistoryHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeHistory_Previous(), value);
    }

    @SuppressWarnings("unchecked")
    public List<ChangeHistoryEntry> getRecentEntries() {
        return (List<ChangeHistoryEntry>) eGet(ScmPackage.eINSTANCE.getChangeHistory_RecentEntries());
    }

    @SuppressWarnings("unchecked")
    public List<ChangeHistoryHandle> getCachedAllPrevious() {
        return (List<ChangeHistoryHandle>) eGet(ScmPackage.eINSTANCE.getChangeHistory_CachedAllPrevious());
    }

    public ConfigurationHandle getCachedConfiguration() {
        return (ConfigurationHandle) eGet(ScmPackage.eINSTANCE.getChangeHistory_CachedConfiguration());
    }

    public void setCachedConfiguration(ConfigurationHandle value) {
        eSet(ScmPackage.eINSTANCE.getChangeHistory_CachedConfiguration(), value);
    }

    public int getActiveCount() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getChangeHistory_ActiveCount());
    }

    public void setActiveCount(int value) {
        eSet(ScmPackage.eINSTANCE.getChangeHistory_ActiveCount(), value);
    }
}
