// Stand-in for the source-control API library: the implementation of one detail of how a conflict was merged.
package com.ibm.team.scm.common.internal.impl;

import org.eclipse.emf.ecore.EClass;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.scm.common.internal.MergeDetail;
import com.ibm.team.scm.common.internal.ScmPackage;

public class MergeDetailImpl extends HelperImpl implements MergeDetail {

    public MergeDetailImpl() {
        this(ScmPackage.eINSTANCE.getMergeDetail());
    }

    protected MergeDetailImpl(EClass eClass) {
        super(eClass);
    }

    public String getDetail() {
        return (String) eGet(ScmPackage.eINSTANCE.getMergeDetail_Detail());
    }

    public void setDetail(String value) {
        eSet(ScmPackage.eINSTANCE.getMergeDetail_Detail(), value);
    }
}
