// Stand-in for the source-control API library: the implementation of one change of a change set to one versionable.
package com.ibm.team.scm.common.internal.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmPackage;

public class ChangeImpl extends HelperImpl implements Change {

    public ChangeImpl() {
        this(ScmPackage.eINSTANCE.getChange());
    }

    protected ChangeImpl(EClass eClass) {
        super(eClass);
    }

    public IVersionableHandle getItem() {
        return (IVersionableHandle) eGet(ScmPackage.eINSTANCE.getChange_Item());
    }

    public void setItem(IVersionableHandle value) {
        eSet(ScmPackage.eINSTANCE.getChange_Item(), value);
    }

    public int getKind() {
        return (Integer) eGet(ScmPackage.eINSTANCE.getChange_Kind());
    }

    public void setKind(int value) {
        eSet(ScmPackage.eINSTANCE.getChange_Kind(), value);
    }

    public UUID getBefore() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getChange_Before());
    }

    public void setBefore(UUID value) {
        eSet(ScmPackage.eINSTANCE.getChange_Before(), value);
    }

    public UUID getAfter() {
        return (UUID) eGet(ScmPackage.eINSTANCE.getChange_After());
    }

    public void setAfter(UUID value) {
        eSet(ScmPackage.eINSTANCE.getChange_After(), value);
    }

    @SuppressWarnings("unchecked")
    public List<MergeState> getMerges() {
        return (List<MergeState>) eGet(ScmPackage.eINSTANCE.getChange_Merges());
    }

    public IVersionableHandle item() {
        return getItem();
    }

    public int kind() {
        return getKind();
    }

    public IVersionableHandle beforeState() {
        return stateHandle(getBefore());
    }

    public IVersionableHandle afterState() {
        return stateHandle(getAfter());
    }

    public List<IVersionableHandle> mergeStates() {
        List<IVersionableHandle> result = new ArrayList<IVersionableHandle>();
        for (MergeState merge : getMerges()) {
            result.add(stateHandle(merge.getState()));
        }
        return result;
    }

    private IVersionableHandle stateHandle(UUID stateId) {
        if (stateId == null || getItem() == null) {
            return null;
        }
        return (IVersionableHandle) getItem().getItemType().createItemHandle(getItem().getItemId(), stateId);
    }
}
