// Stand-in for the source-control API library: the implementation of the query model of component entries.
package com.ibm.team.scm.common.internal.query.impl;

import com.ibm.team.repository.common.internal.queryast.QueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemQueryModelImpl;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.query.BaseComponentEntryQueryModel;

public class ComponentEntryQueryModelImpl extends ItemQueryModelImpl implements BaseComponentEntryQueryModel.ComponentEntryQueryModel,
        BaseComponentEntryQueryModel.ManyComponentEntryQueryModel {

    public ComponentEntryQueryModelImpl(QueryModelImpl parent, String name) {
        super(parent, name, ScmPackage.eINSTANCE.getComponentEntry());
    }
}
