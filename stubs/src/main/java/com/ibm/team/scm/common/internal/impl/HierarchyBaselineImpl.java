// Stand-in for the source-control API library: the implementation of
// the parent and child baselines of a baseline in a component hierarchy.
package com.ibm.team.scm.common.internal.impl;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.ScmPackage;

public class HierarchyBaselineImpl extends SimpleItemImpl implements HierarchyBaseline {

    public HierarchyBaselineImpl() {
        this(ScmPackage.eINSTANCE.getHierarchyBaseline());
    }

    protected HierarchyBaselineImpl(EClass eClass) {
        super(eClass);
    }

    public IBaselineHandle getParent() {
        return (IBaselineHandle) eGet(ScmPackage.eINSTANCE.getHierarchyBaseline_Parent());
    }

    public void setParent(IBaselineHandle value) {
        eSet(ScmPackage.eINSTANCE.getHierarchyBaseline_Parent(), value);
    }

    @SuppressWarnings("unchecked")
    public List<IBaselineHandle> getChildren() {
        return (List<IBaselineHandle>) eGet(ScmPackage.eINSTANCE.getHierarchyBaseline_Children());
    }
}
